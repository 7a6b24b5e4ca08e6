// Stand-in for Kakao's SDK answer of a story post (com.kakao.kakaostory.response.model.MyStoryInfo): the post's id.
package com.kakao.kakaostory.response.model;

public class MyStoryInfo {
    private final String id;

    public MyStoryInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
