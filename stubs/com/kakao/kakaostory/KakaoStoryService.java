// Stand-in for Kakao's SDK story service (com.kakao.kakaostory.KakaoStoryService). Every signed-up user of the session
// has a story; a post is answered with an id made from the user's id and what was posted (the text, and the bytes of
// each photo, read when the call is made). Answers come on the main looper, as the game API's do.
package com.kakao.kakaostory;

import com.kakao.auth.ErrorCode;
import com.kakao.game.GameAPI;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

public class KakaoStoryService {
    public static void requestIsStoryUser(final StoryResponseCallback<Boolean> callback) {
        GameAPI.answerForUser(callback, user -> callback.onSuccess(true));
    }

    public static void requestPostNote(final StoryResponseCallback<MyStoryInfo> callback, String content) {
        final byte[] posted = String.valueOf(content).getBytes(StandardCharsets.UTF_8);
        GameAPI.answerForUser(callback, user -> callback.onSuccess(new MyStoryInfo(makeStoryId(user, posted))));
    }

    public static void requestPostPhoto(final StoryResponseCallback<MyStoryInfo> callback, List<File> fileList, String content) {
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        try {
            if (fileList == null || fileList.isEmpty()) {
                throw new IOException("no photo");
            }
            posted.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            for (File file : fileList) {
                posted.write(Files.readAllBytes(file.toPath()));
            }
        } catch (IOException e) {
            final ErrorResult errorResult = new ErrorResult(ErrorCode.INVALID_PARAM_CODE.getErrorCode(), e.toString());
            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(errorResult));
            return;
        }
        GameAPI.answerForUser(callback, user -> callback.onSuccess(new MyStoryInfo(makeStoryId(user, posted.toByteArray()))));
    }

    private static String makeStoryId(UserProfile user, byte[] posted) {
        return user.getId() + "." + UUID.nameUUIDFromBytes(posted).toString().replace("-", "");
    }
}
