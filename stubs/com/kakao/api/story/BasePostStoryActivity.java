// Stand-in for the old Kakao API's BasePostStoryActivity (com.kakao.api.story): the screen that writes
// a Kakao story. It shows the image the Kakao stand-in passed (with a media path naming a file for it),
// a text field the app's subclass fills, a "public" check box and a Post button that calls postStory(),
// which the subclass writes.
package com.kakao.api.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kakao.api.Kakao;

public abstract class BasePostStoryActivity extends Activity {
    protected Kakao kakao;
    protected EditText etContent;
    protected CheckBox cbPermission;
    protected String mediaPath;
    protected Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmap = getIntent().getParcelableExtra("bitmap");
        mediaPath = getIntent().getStringExtra("mediaPath");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        layout.addView(image);
        etContent = new EditText(this);
        layout.addView(etContent);
        cbPermission = new CheckBox(this);
        cbPermission.setText("public");
        cbPermission.setChecked(true);
        layout.addView(cbPermission);
        Button post = new Button(this);
        post.setText("Post");
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postStory();
            }
        });
        layout.addView(post);
        setContentView(layout);
    }

    public abstract void postStory();
}
