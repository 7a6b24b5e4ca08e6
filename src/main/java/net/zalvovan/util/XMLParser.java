package net.zalvovan.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * SAX Parse가 아닌 Pull Parse를 이용하였으며, buffer를 String으로 쓰기 위함
 *
 */
public class XMLParser
{
	/**
	 * Builds a tree of Element nodes from an XML string; text nodes become child Elements whose
	 * key is the text. Returns null when the input has no start tag.
	 */
	public Element parse(String buffer) throws Exception 
	{	
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(buffer));
		
		boolean isBody = false;
		int eventType = parser.getEventType();
		
		// Stack of ancestors of tempElement; the root is never pushed, so after its end tag the
		// stack is empty and tempElement stays on the root.
		List<Element> parent = null;
		Element rootElement = null;
		Element tempElement = null;

		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			String name = null;
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT: 
				break;
				
			case XmlPullParser.START_TAG:
				name = parser.getName();
				// The first start tag becomes the root; every later tag is added as a child of the
				// current element, which is pushed before descending.
				if(!isBody) 
				{
					isBody = true;
					rootElement = new Element(name);
					tempElement = rootElement;
					parent = new ArrayList<Element>();
					break;
				}
				Element element = new Element(name);
				tempElement.addItem(element);
				parent.add(tempElement);	

				tempElement= element;
				break;
				
			case XmlPullParser.END_TAG:
				name = parser.getName();
				int size = parent.size() - 1;
				if(size >= 0)
				{
					tempElement = parent.get(size);
					size--;
					parent.remove(size + 1);	
				}
				break;
				
			case XmlPullParser.TEXT: 
				String s = parser.getText();
				// Whitespace between tags also arrives as TEXT and is kept as a child, so getValue
				// can return that whitespace instead of real text.
				Element text = new Element(s);
				tempElement.addItem(text);
				break;
			}
			eventType = parser.next();
		}
		return rootElement;
	}
	
	/**
	 * 객체화 시키기 위한 inner class
	 *
	 */
	public class Element 
	{
		/** search의 키 */
		private String key;
		/** 현재 엔리먼트의 child를 모아둔 리스트 */
		private List<Element> items;
		
		/**
		 * 생성자.
		 * @param key 키
		 */
		public Element(String key)
		{
			this.key = key;
			this.items  = new ArrayList<Element>();
		}
		
		/**
		 * 아이템을 추가한다.
		 * @param e 추가할 Element 객체
		 */
		public void addItem(Element e) 
		{
			items.add(e);
		}
		
		/**
		 * 아이템 리스트를 얻는다.
		 * @return 아이템 리스트
		 */
		public List<Element> getItemList()
		{
			return items;
		}
		
		/**
		 * 아이템 개수를 얻는다.
		 * @return 아이템 개수
		 */
		public int getItemSize()
		{
			return items.size();
		}
		
		/**
		 * 키를 얻는다.
		 * @return 키
		 */
		public String getKey()
		{
			return key;
		}
		
		/**
		 * 단순히 값을 얻기 위한 메소드. - 단순스트링
		 * @return 첫 번째 자식의 키, 자식이 없으면 null
		 */
		public String getValue() 
		{
			// Returns the key of the first child, which for <a>x</a> is the text node "x".
			if(items.size() == 0) 
				return null;
			else
				return items.get(0).key;
		}
		
		/**
		 * 엔리먼트 서치를 위한 함수
		 * @param key 찾을 키(대소문자 무시)
		 * @return 찾은 엘리먼트, 없으면 null
		 */
		public Element search(String key) 
		{
			// Depth-first, pre-order; the first match wins, and text nodes are compared too since
			// they are also Elements.
			if(this.key.equalsIgnoreCase(key)) 
				return this;
			else
			{
				for(Element item : items)
				{
					Element e = item.search(key);
					if(e != null) return e;
				}
			}
			return null;
		}
	}
}
