/*
 * Builds a floating quick menu over an Activity: a home button placed at a percentage position on
 * screen, and a strip of icon buttons that slides out from it in one of four directions when it is
 * tapped. The constructor copies the options and measures the window's visible area.
 * showQuickMenuView then builds the view tree in createQuickMenuView, where addMenu registers one
 * icon per enabled feature, arranges those icons with dividers in createMenuList, and attaches the
 * root with addContentView. Icon taps open other UiView screens or a fan page, and rewards are
 * forwarded to the caller's listener. hideQuickMenuView needs a prior show; it detaches the root,
 * drops the references including activity, and reports onClosed.
 */
package net.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.zalvovan.Log;
import net.zalvovan.UiView;
import net.zalvovan.UiView.QuickMenuOptions;
import net.zalvovan.UiView.QuickMenutype;
import net.zalvovan.UiView.ShowViewListener;
import net.zalvovan.util.Utils;

public class QuickMenuView {
	private final String TAG = "QuickMenuView";
	private Activity activity;
	private UiView.ShowViewListener listener;
	private UiView.QuickMenutype type;
	/**
	 * Position of the home button as a share of the free space (window size minus button size): 0
	 * puts it at the left or top edge, 100 at the right or bottom edge. No range check is made
	 * here.
	 */
	private int positionXPercent;
	private int positionYPercent;
	/**
	 * Pixel size of the home button and of every menu icon; the bar, the dividers and the list
	 * padding are also derived from it.
	 */
	private int width;
	private int height;
	/**
	 * Filled per direction in createQuickMenuView, and applied as padding of menuLayout in
	 * showQuickMenuView, which is what actually places the home button.
	 */
	private int leftMargin;
	private int topMargin;
	private int rightMargin;
	private int bottomMargin;
	private String cafeID;
	private String facebookFanPageUrl;
	private String facebookFanPageID;
	private boolean enableCustomerSupportView;
	private boolean enableNoticeView;
	private boolean enableCafeView;
	private boolean enableMoreGamesView;
	private boolean enableFanPageView;
	/**
	 * Only one of the two scroll views gets the icon list: horizontal for RIGHT_TO_LEFT and
	 * LEFT_TO_RIGHT, vertical for the other two types.
	 */
	private HorizontalScrollView menuHScrollLayout;
	private ScrollView menuVScrollLayout;
	private FrameLayout menuListFrame;
	private LinearLayout menuListLayout;
	private FrameLayout menuLayout;
	private LinearLayout homeLayout;
	private ImageButton homeButton;
	private Drawable logoBackground;
	private Drawable menuBackground;
	private Drawable menuBackgroundPressed;
	private TranslateAnimation openAnimation;
	private TranslateAnimation closeAnimation;
	/**
	 * Icons in the order addMenu was called, which follows the order of the enable checks in
	 * createQuickMenuView; createMenuList inserts them into menuListLayout.
	 */
	private ArrayList<ImageButton> menuList;
	/**
	 * Flipped on every tap of the home button; true while the list is shown or opening.
	 */
	private boolean isQuickmenuOpend;
	/**
	 * Background for the icon at the far end of the strip from the home button, rotated to match
	 * the direction; set in createMenuList.
	 */
	private Drawable cornerMenuBackground;
	private Drawable cornerMenuBackgroundPressed;
	/**
	 * Thickness in pixels of the bar on the outer side of the home button and of the divider
	 * between button and list; both are added to the button size when the list frame is padded.
	 */
	private int barSize = 8;
	private int dividerSize = 2;
	private int menuDividerSize = 2;
	/**
	 * Filled in the constructor. It stays 0x0 if the activity, window or decor view is null, and
	 * the margin formulas then work from that empty size.
	 */
	private Rect windowVisibleDisplayFrame = new Rect();

	
	/**
	 * All options are read once here, so later changes to the options object do not reach this
	 * view.
	 */
	public QuickMenuView(Activity activity, UiView.QuickMenuOptions options, UiView.ShowViewListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.type = options.getMenuType();
		width = options.getWidth();
		height = options.getHeight();
		positionXPercent = options.getPositionXPercent();
		positionYPercent = options.getPositionYPercent();
		cafeID = options.getCafeID();
		facebookFanPageUrl = options.getFacebookFanPageUrl();
		facebookFanPageID = options.getFacebookFanPageID();
		enableCustomerSupportView = options.isEnableCustomerSupportView();
		enableNoticeView = options.isEnableNoticeView();
		enableCafeView = options.isEnableCafeView();
		enableMoreGamesView = options.isEnableMoreGamesView();
		enableFanPageView = options.isEnableFanPageView();
		menuList = new ArrayList<ImageButton>();
		isQuickmenuOpend = false;
		// A null activity, window or decor view is only logged; construction still completes, and
		// the later methods use activity without a further check.
		if(activity == null) {
			Log.e(TAG, "activity is null");
		}
		else {
			Window w = activity.getWindow();
			if(w == null) {
				Log.e(TAG, "window is null");
			}
			else {
				View decorView = w.getDecorView();
				if(decorView == null) {
					Log.e(TAG, "decorView is null");
				}
				else {
					// The size is taken at construction time, not when the menu is shown, so a
					// later change in window size is not reflected in the margins.
					decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
					Log.v(TAG, "windowVisibleDisplayFrame.height() : " + windowVisibleDisplayFrame.height());
				}
			}
		}

	}
	
	/**
	 * Builds the view tree under menuLayout. A full-size frame holds the list frame and the home
	 * layout. Each direction branch sets the slide animations, the margins, the orientation and
	 * gravity, and the list padding. The method then registers the enabled icons through addMenu.
	 * If type matches none of the four cases, nothing is attached to menuLayout and both
	 * animations stay null.
	 */
	private void createQuickMenuView() {
		
		menuLayout = new FrameLayout(activity);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.RIGHT;
		menuLayout.setLayoutParams(layoutParams);
		
		homeLayout = new LinearLayout(activity);
		FrameLayout.LayoutParams paramsLayoutLogoView = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		homeButton = new ImageButton(activity);
		homeButton.setImageResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_logo_home_drawable"));
		homeButton.setScaleType(ScaleType.FIT_CENTER);
		homeButton.setPadding(0, 0, 0, 0);
		FrameLayout.LayoutParams paramsLogoView = new FrameLayout.LayoutParams(width, height);
		homeButton.setLayoutParams(paramsLogoView);

		// Both scroll views are created, but the branch below adds only one of them to the tree.
		menuVScrollLayout = new ScrollView(activity);
		FrameLayout.LayoutParams paramsListScrollView = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuVScrollLayout.setLayoutParams(paramsListScrollView);
		
		menuHScrollLayout = new HorizontalScrollView(activity);
		FrameLayout.LayoutParams paramsListHScrollView = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuHScrollLayout.setLayoutParams(paramsListHScrollView);

		menuListLayout = new LinearLayout(activity);
		FrameLayout.LayoutParams paramsMenuView = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuListLayout.setLayoutParams(paramsMenuView);
		
		menuListFrame = new FrameLayout(activity);
		FrameLayout.LayoutParams paramsListFrame = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The bar and the divider start as barSize and dividerSize squares; each branch stretches
		// one side to the button's width or height so they span the whole button edge.
		View barLayoutView = new View(activity);
		barLayoutView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_bar"));
		FrameLayout.LayoutParams barLayoutViewParams = new FrameLayout.LayoutParams(barSize, barSize);

		View dividerView = new View(activity);
		dividerView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_divider_transparent"));
		FrameLayout.LayoutParams dividerViewParams = new FrameLayout.LayoutParams(dividerSize, dividerSize);
		if (type == QuickMenutype.TOP_TO_BOTTOM) {
			// Offsets are fractions of the list's own size: opening moves it from one full height
			// above its place (-1) down to 0, and closing moves it back up.
			openAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
					0);

			closeAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1);
			// For example, a visible width of 1080, a width of 100 and positionXPercent 50 give
			// leftMargin = (1080 - 100) * 0.5 = 490.
			leftMargin = (int) ((windowVisibleDisplayFrame.width() - width) * (positionXPercent / 100.0f));
			rightMargin = 0;
			topMargin = (int) ((windowVisibleDisplayFrame.height() - height) * (positionYPercent / 100.0f));
			bottomMargin = 0;
			// One background asset is rotated by 0, 90, 180 or 270 degrees so the same image suits
			// all four directions.
			logoBackground = getRotateDrawable(Utils.getDrawableId(
					activity.getApplicationContext(),
					"nm_quickmenu_menu_last_background"), 0);
			homeButton.setBackgroundDrawable(logoBackground);
			barLayoutViewParams.width = width;
			barLayoutView.setLayoutParams(barLayoutViewParams);
			dividerViewParams.width = width;
			dividerView.setLayoutParams(dividerViewParams);
			// In the vertical layout the bar sits above the button and the divider below it, so
			// the divider faces the list.
			homeLayout.addView(barLayoutView);
			homeLayout.addView(homeButton);
			homeLayout.addView(dividerView);
			menuVScrollLayout.addView(menuListLayout);
			menuListFrame.addView(menuVScrollLayout);
			
			// The list frame is added before the home layout, so FrameLayout draws the home button
			// over the list while the list slides out from behind it.
			menuLayout.addView(menuListFrame);
			menuLayout.addView(homeLayout);
			homeLayout.setOrientation(LinearLayout.VERTICAL);
			paramsLayoutLogoView.gravity = Gravity.TOP;
			homeLayout.setLayoutParams(paramsLayoutLogoView);
			menuListLayout.setOrientation(LinearLayout.VERTICAL);
			// With height 100, the top padding is 100 + 8 + 2 = 110, so the list starts just below
			// the divider.
			menuListFrame.setPadding(0, height+barSize+dividerSize, 0, 0);
			paramsListFrame.gravity = Gravity.TOP;
			menuListFrame.setLayoutParams(paramsListFrame);
		} else if (type == QuickMenutype.RIGHT_TO_LEFT) {
			// Opening slides the list in from one full width to the right of its place; closing
			// slides it back out to the right.
			openAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);

			closeAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			leftMargin = 0;
			// 100 - positionXPercent is used because this margin counts from the right edge. With
			// a free width of 980 and a percent of 25, rightMargin = 735, and the button's left
			// edge lands at 1080 - 735 - 100 = 245 = 980 * 0.25, the same as leftMargin would
			// give.
			rightMargin = (int) ((windowVisibleDisplayFrame.width() - width) * ((100 - positionXPercent) / 100.0f));
			topMargin = (int) ((windowVisibleDisplayFrame.height() - height) * (positionYPercent / 100.0f));
			bottomMargin = 0;
			logoBackground = getRotateDrawable(Utils.getDrawableId(
					activity.getApplicationContext(),
					"nm_quickmenu_menu_last_background"), 90);
			homeButton.setBackgroundDrawable(logoBackground);
			barLayoutViewParams.height = height;
			barLayoutView.setLayoutParams(barLayoutViewParams);
			dividerViewParams.height = height;
			dividerView.setLayoutParams(dividerViewParams);
			// The order is reversed compared with top-to-bottom, so the divider sits on the left
			// next to the list and the bar on the outer right.
			homeLayout.addView(dividerView);
			homeLayout.addView(homeButton);
			homeLayout.addView(barLayoutView);
			menuHScrollLayout.addView(menuListLayout);
			menuListFrame.addView(menuHScrollLayout);
			
			menuLayout.addView(menuListFrame);
			menuLayout.addView(homeLayout);
			homeLayout.setOrientation(LinearLayout.HORIZONTAL);
			paramsLayoutLogoView.gravity = Gravity.RIGHT;
			homeLayout.setLayoutParams(paramsLayoutLogoView);
			menuListLayout.setOrientation(LinearLayout.HORIZONTAL);
			// The right padding equals the button width plus bar and divider, which keeps the list
			// to the left of the home layout.
			menuListFrame.setPadding(0, 0, width+barSize+dividerSize, 0);
			paramsListFrame.gravity = Gravity.RIGHT;
			menuListFrame.setLayoutParams(paramsListFrame);
		} else if (type == QuickMenutype.BOTTOM_TO_TOP) {
			// Opening comes up from one full height below its place; closing drops back down.
			openAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,
					0);

			closeAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			leftMargin = (int) ((windowVisibleDisplayFrame.width() - width) * (positionXPercent / 100.0f));
			rightMargin = 0;
			topMargin = 0;
			// As with rightMargin, the share is inverted so that positionYPercent still counts
			// from the top while the margin counts from the bottom.
			bottomMargin = (int) ((windowVisibleDisplayFrame.height() - height) * ((100 - positionYPercent) / 100.0f));
			logoBackground = getRotateDrawable(Utils.getDrawableId(
					activity.getApplicationContext(),
					"nm_quickmenu_menu_last_background"), 180);
			homeButton.setBackgroundDrawable(logoBackground);
			barLayoutViewParams.width = width;
			barLayoutView.setLayoutParams(barLayoutViewParams);
			dividerViewParams.width = width;
			dividerView.setLayoutParams(dividerViewParams);
			homeLayout.addView(dividerView);
			homeLayout.addView(homeButton);
			homeLayout.addView(barLayoutView);
			menuVScrollLayout.addView(menuListLayout);
			menuListFrame.addView(menuVScrollLayout);
			
			menuLayout.addView(menuListFrame);
			menuLayout.addView(homeLayout);
			homeLayout.setOrientation(LinearLayout.VERTICAL);
			paramsLayoutLogoView.gravity = Gravity.BOTTOM;
			homeLayout.setLayoutParams(paramsLayoutLogoView);
			menuListLayout.setOrientation(LinearLayout.VERTICAL);
			menuListFrame.setPadding(0, 0, 0, height+barSize+dividerSize);
			paramsListFrame.gravity = Gravity.BOTTOM;
			menuListFrame.setLayoutParams(paramsListFrame);
		} else if (type == QuickMenutype.LEFT_TO_RIGHT) {
			// Opening enters from one full width to the left; closing leaves to the left.
			openAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);

			closeAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					-1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			leftMargin = (int) ((windowVisibleDisplayFrame.width() - width) * (positionXPercent / 100.0f));
			rightMargin = 0;
			topMargin = (int) ((windowVisibleDisplayFrame.height() - height) * (positionYPercent / 100.0f));
			bottomMargin = 0;
			logoBackground = getRotateDrawable(Utils.getDrawableId(
					activity.getApplicationContext(),
					"nm_quickmenu_menu_last_background"), 270);
			homeButton.setBackgroundDrawable(logoBackground);
			barLayoutViewParams.height = height;
			barLayoutView.setLayoutParams(barLayoutViewParams);
			dividerViewParams.height = height;
			dividerView.setLayoutParams(dividerViewParams);
			homeLayout.addView(barLayoutView);
			homeLayout.addView(homeButton);
			homeLayout.addView(dividerView);
			menuHScrollLayout.addView(menuListLayout);
			menuListFrame.addView(menuHScrollLayout);
			
			menuLayout.addView(menuListFrame);
			menuLayout.addView(homeLayout);
			homeLayout.setOrientation(LinearLayout.HORIZONTAL);
			paramsLayoutLogoView.gravity = Gravity.LEFT;
			homeLayout.setLayoutParams(paramsLayoutLogoView);
			menuListLayout.setOrientation(LinearLayout.HORIZONTAL);
			// The left padding pushes the list past the button, bar and divider, so it starts to
			// the right of the home layout.
			menuListFrame.setPadding(width+barSize+dividerSize, 0, 0, 0);
			paramsListFrame.gravity = Gravity.LEFT;
			menuListFrame.setLayoutParams(paramsListFrame);
		} 
		

		// Each tap flips isQuickmenuOpend. Opening swaps in the plain menu background, shows the
		// divider color and makes the list visible before the 500 ms slide. Closing hides the
		// divider at once but waits for the 300 ms slide to end before restoring the rotated logo
		// background and setting the list to GONE, so the list stays visible while it moves.
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "QuickMenu Clicked");
				isQuickmenuOpend = !isQuickmenuOpend;
				if (isQuickmenuOpend) {
					Log.d(TAG, "QuickMenu Open");
					homeButton.setBackgroundResource(Utils.getDrawableId(
							activity.getApplicationContext(),
							"nm_quickmenu_menu_background"));
					dividerView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_divider"));
					menuListLayout.setVisibility(View.VISIBLE);
					openAnimation.setDuration(500);
					menuListLayout.startAnimation(openAnimation);
				} else {
					Log.d(TAG, "QuickMenu Close");

					dividerView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_divider_transparent"));
					closeAnimation.setDuration(300);
					menuListLayout.startAnimation(closeAnimation);
					// Each close installs a fresh listener on the shared closeAnimation, replacing
					// the old one. The animation only runs on a later frame, so registering it
					// just after startAnimation still catches its end.
					closeAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									homeButton.setBackgroundDrawable(logoBackground);
									menuListLayout.setVisibility(View.GONE);
								}
							});
				}
				// Mirrors the open state in the selected flag, which any state-based drawable on
				// the button can use.
				homeButton.setSelected(isQuickmenuOpend);
			}
		});
		
		// These two must be built before the addMenu calls below, because addMenu reads
		// menuBackground when it sets each icon's initial background.
		menuBackground = getRotateDrawable(Utils.getDrawableId(
				activity.getApplicationContext(),
				"nm_quickmenu_menu_background"), 0);
		menuBackgroundPressed = getRotateDrawable(Utils.getDrawableId(
				activity.getApplicationContext(),
				"nm_quickmenu_menu_background_pressed"), 0);
		// The order of these enable checks fixes the order of icons in menuList, and so the order
		// along the strip.
		if (enableMoreGamesView) {
			addMenu(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_moregames"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "showFreeChargeView Clicked");
					// Of the four callbacks, only onRewarded is passed on to the caller's
					// listener; the others are just logged.
					UiView.showFreeChargeView(new ShowViewListener() {
						@Override
						public void onFailed() {
							Log.d(TAG, "showFreeChargeView onFailed");
						}
						@Override
						public void onRewarded() {
							Log.d(TAG, "showFreeChargeView onRewarded");
							listener.onRewarded();
						}
						@Override
						public void onOpened() {
							Log.d(TAG, "showFreeChargeView onOpened");
						}
						@Override
						public void onClosed() {
							Log.d(TAG, "showFreeChargeView onClosed");
						}
					});
				}
			});
		}

		if (enableNoticeView) {
			addMenu(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_notice"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "showNoticeView Clicked");
					UiView.showNoticeView(2, new ShowViewListener() {
						@Override
						public void onFailed() {
							Log.d(TAG, "showNoticeView onFailed");
						}
						@Override
						public void onRewarded() {
							Log.d(TAG, "showNoticeView onRewarded");
							listener.onRewarded();
						}
						@Override
						public void onOpened() {
							Log.d(TAG, "showNoticeView onOpened");
						}
						@Override
						public void onClosed() {
							Log.d(TAG, "showNoticeView onClosed");
						}
					});
				}
			});
		}

		if (enableCustomerSupportView) {
			addMenu(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_helpdesk"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "showCustomerSupportView Clicked");
					UiView.showCustomerSupportView(UiView.CustomerSupportPage.Home, new ShowViewListener() {
						@Override
						public void onFailed() {
							Log.d(TAG, "showCustomerSupportView onFailed");
						}
						@Override
						public void onRewarded() {
							Log.d(TAG, "showCustomerSupportView onRewarded");
							listener.onRewarded();
						}
						@Override
						public void onOpened() {
							Log.d(TAG, "showCustomerSupportView onOpened");
						}
						@Override
						public void onClosed() {
							Log.d(TAG, "showCustomerSupportView onClosed");
						}
					});
				}
			});
		}

		if (enableCafeView) {
			addMenu(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_cafe"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "showCafeView Clicked");
					UiView.showCafeView(cafeID, new ShowViewListener() {
						@Override
						public void onFailed() {
							Log.d(TAG, "showCafeView onFailed");
						}
						@Override
						public void onRewarded() {
							Log.d(TAG, "showCafeView onRewarded");
							listener.onRewarded();
						}
						@Override
						public void onOpened() {
							Log.d(TAG, "showCafeView onOpened");
						}
						@Override
						public void onClosed() {
							Log.d(TAG, "showCafeView onClosed");
						}
					});
				}
			});
		}

		if (enableFanPageView) {
			addMenu(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_fanpage"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "showFanpageView Clicked");
					if(Utils.isAvailableIntent(activity.getApplicationContext(), "fb://page/" + facebookFanPageID)) {
						Uri uri = Uri.parse("fb://page/" + facebookFanPageID);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
					else {
						new FanpageDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, facebookFanPageUrl).show();
					}
				}
			});
		}
		
		
	}

	/**
	 * Inserts the icons from menuList into menuListLayout with a divider between each neighbouring
	 * pair, giving one fewer divider than icons. The icon at the far end from the home button gets
	 * the corner background. An empty list just hides the layout, so tapping home then shows
	 * nothing.
	 */
	private void createMenuList() {
		int size = menuList.size();
		if (size == 0) {
			menuListLayout.setVisibility(View.GONE);
			return;
		}

		if (type == QuickMenutype.TOP_TO_BOTTOM) {
			// The loop stops before the last icon, so no divider trails it. With three icons the
			// order is icon0, divider, icon1, divider, icon2, where icon2 is the far end.
			for(int i = 0; i < size-1; i++) {
				menuListLayout.addView(menuList.get(i));
				View dividerView = createHorizontalDivider(menuDividerSize);
				menuListLayout.addView(dividerView);
			}
			ImageButton lastIcon = menuList.get(size-1);
			
			cornerMenuBackground = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background"), 0);
			cornerMenuBackgroundPressed = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background_pressed"), 0);
			
			// This replaces the touch listener that addMenu set, so this icon switches between the
			// corner backgrounds instead of the plain ones.
			lastIcon.setBackgroundDrawable(cornerMenuBackground);
			lastIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundDrawable(cornerMenuBackgroundPressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(cornerMenuBackground);
						break;
					}
					// Returning false leaves the event unconsumed, so the click listener from
					// addMenu still fires.
					return false;
				}
			});
			menuListLayout.addView(lastIcon);
		} else if (type == QuickMenutype.RIGHT_TO_LEFT) {
			// In this direction the home button is on the right, so the first icon, added
			// leftmost, is the far end and gets the corner background.
			ImageButton firstIcon = menuList.get(0);
			
			cornerMenuBackground = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background"), 90);
			cornerMenuBackgroundPressed = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background_pressed"), 90);
			
			firstIcon.setBackgroundDrawable(cornerMenuBackground);
			firstIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundDrawable(cornerMenuBackgroundPressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(cornerMenuBackground);
						break;
					}
					return false;
				}
			});
			menuListLayout.addView(firstIcon);
			
			// Starting at 1 and adding the divider before each icon keeps dividers only between
			// icons.
			for(int i = 1; i < size; i++) {
				View dividerView = createVerticalDivider(menuDividerSize);
				menuListLayout.addView(dividerView);
				menuListLayout.addView(menuList.get(i));
			}
		} else if (type == QuickMenutype.BOTTOM_TO_TOP) {
			// The home button sits at the bottom, so the first icon, added at the top of the
			// vertical list, is the far end.
			ImageButton firstIcon = menuList.get(0);
			
			cornerMenuBackground = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background"), 180);
			cornerMenuBackgroundPressed = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background_pressed"), 180);
			
			firstIcon.setBackgroundDrawable(cornerMenuBackground);
			firstIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundDrawable(cornerMenuBackgroundPressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(cornerMenuBackground);
						break;
					}
					return false;
				}
			});
			menuListLayout.addView(firstIcon);
			for(int i = 1; i < size; i++) {
				View dividerView = createHorizontalDivider(menuDividerSize);
				menuListLayout.addView(dividerView);
				menuListLayout.addView(menuList.get(i));
			}
		} else if (type == QuickMenutype.LEFT_TO_RIGHT) {
			for(int i = 0; i < size-1; i++) {
				menuListLayout.addView(menuList.get(i));
				View dividerView = createVerticalDivider(menuDividerSize);
				menuListLayout.addView(dividerView);
			}
			// As in the top-to-bottom case, the last icon is the rightmost one, farthest from the
			// home button on the left.
			ImageButton lastIcon = menuList.get(size-1);
			
			cornerMenuBackground = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background"), 270);
			cornerMenuBackgroundPressed = getRotateDrawable(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_last_background_pressed"), 270);
			
			lastIcon.setBackgroundDrawable(cornerMenuBackground);
			lastIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundDrawable(cornerMenuBackgroundPressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(cornerMenuBackground);
						break;
					}
					return false;
				}
			});
			menuListLayout.addView(lastIcon);
		}
		
		// The list is hidden until the first tap on the home button opens it.
		menuListLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns the resource unchanged for 0 or 360 degrees. For any other angle the drawable must
	 * be a BitmapDrawable, or the cast throws; the bitmap is copied through the rotation matrix
	 * with filtering, and a quarter turn swaps its width and height.
	 */
	private Drawable getRotateDrawable(int resId, int degree) {
		Matrix mat = new Matrix();
		mat.postRotate(degree);
		Drawable d = activity.getApplicationContext().getResources().getDrawable(resId);
		if(degree != 0 && degree != 360) {
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
			
			d = new BitmapDrawable(activity.getResources(), bitmap);
		}
		
		return d;
	}
	
	/**
	 * The parameter height hides the field and is the divider's thickness. With width 100, the
	 * colored line is 80 pixels long and centered in a 100-pixel container, which carries the menu
	 * background so that 10-pixel gaps at each end match the icons around it.
	 */
	private View createHorizontalDivider(int height) {
		View dividerView = new View(activity);
		dividerView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_divider"));
		
		LayoutParams paramsDividerView = new FrameLayout.LayoutParams(width-20, height);
		dividerView.setLayoutParams(paramsDividerView);
		
		LinearLayout dividerLayout = new LinearLayout(activity);
		dividerLayout.setGravity(Gravity.CENTER);
		dividerLayout.setBackgroundResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_background"));
		
		LayoutParams paramsDivider = new FrameLayout.LayoutParams(width, height);
		dividerLayout.setLayoutParams(paramsDivider);
		
		dividerLayout.addView(dividerView);
		
		return dividerLayout;
	}

	/**
	 * Here the parameter width hides the field: the container is the divider thickness wide and
	 * the field height tall, and the line inside is height - 20 long. With height 100 and
	 * thickness 2, that is a 2 x 80 line inside a 2 x 100 container.
	 */
	private View createVerticalDivider(int width) {
		View dividerView = new View(activity);
		dividerView.setBackgroundResource(Utils.getResourceId(activity.getApplicationContext(), "color", "nm_quickmenu_divider"));
		LayoutParams paramsDividerView = new FrameLayout.LayoutParams(width, height-20);
		dividerView.setLayoutParams(paramsDividerView);
		
		LinearLayout dividerLayout = new LinearLayout(activity);
		dividerLayout.setGravity(Gravity.CENTER);
		dividerLayout.setBackgroundResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_quickmenu_menu_background"));
		
		LayoutParams paramsDivider = new FrameLayout.LayoutParams(width, height);
		dividerLayout.setLayoutParams(paramsDivider);
		dividerLayout.addView(dividerView);
		return dividerLayout;
	}

	/**
	 * Creates one icon the same size as the home button and appends it to menuList; nothing is
	 * added to the view tree until createMenuList runs. It relies on menuBackground and
	 * menuBackgroundPressed already being set.
	 */
	private void addMenu(int drawableResId, OnClickListener onClickListener) {
		ImageButton menuIcon = new ImageButton(activity);
		menuIcon.setImageResource(drawableResId);
		menuIcon.setScaleType(ScaleType.FIT_CENTER);
		menuIcon.setPadding(0, 0, 0, 0);
		menuIcon.setBackgroundDrawable(menuBackground);
		LayoutParams paramsListScrollView = new FrameLayout.LayoutParams(width,
				height);
		menuIcon.setLayoutParams(paramsListScrollView);
		menuIcon.setOnClickListener(onClickListener);
		// The touch listener only swaps the background between pressed and normal, and returns
		// false so that the click is still delivered.
		menuIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundDrawable(menuBackgroundPressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundDrawable(menuBackground);
					break;
				}
				return false;
			}
		});
		menuList.add(menuIcon);
	}

	/**
	 * The order matters: the tree and menuList must exist before createMenuList, and the margins
	 * are only known after createQuickMenuView. The root is attached with its own full-size layout
	 * params.
	 */
	public void showQuickMenuView() {
		createQuickMenuView();
		createMenuList();
		// Padding on the full-size root moves the home layout and list frame inside it to the
		// computed position.
		menuLayout.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
		activity.addContentView(menuLayout, menuLayout.getLayoutParams());
	}

	/**
	 * Requires showQuickMenuView to have attached menuLayout, since its parent is used directly.
	 * Afterwards activity is null, so this instance cannot be shown again.
	 */
	public void hideQuickMenuView() {
		((ViewGroup)menuLayout.getParent()).removeView(menuLayout);
		
		
		menuLayout = null;
		activity = null;
		menuLayout = null;
		homeLayout = null;
		homeButton = null;
		menuVScrollLayout = null;
		menuHScrollLayout = null;
		menuListFrame = null;
		menuListLayout = null;
		openAnimation = null;
		closeAnimation = null;
		logoBackground = null;
		menuBackground = null;
		menuBackgroundPressed = null;
		cornerMenuBackground = null;
		cornerMenuBackgroundPressed = null;
		// onClosed is sent once and the listener is then cleared, so the closing event reaches the
		// caller only through this path.
		if(listener != null) {
			listener.onClosed();
			listener = null;
		}
	}

}
