/*
 * Lets the user paste shared text that contains a video link and play it. On submit, onClick
 * requires a login, takes the first http or https URL out of the text and posts it to /video/url.
 * The fragment then shows a progress bar and disables submit until VideoUrlCallback handles the
 * reply, and that callback either plays the video through playNetworkVideo or opens a web view.
 * The other buttons only fill the input, with sample text, an empty string or the clipboard. On
 * each resume a user status refresh is posted, and its outcome is ignored.
 */
package app.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;
import com.hjq.toast.Toaster;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import app.ui.PhoneLoginDialog;

public class NetworkVideoFragment extends Fragment implements View.OnClickListener {

    public Button bilibiliButton;
    public Button clearButton;
    public Button douyinButton;
    public ProgressBar progressBar;
    public Button submitButton;
    public Button otherButton;
    public Button pasteButton;
    public EditText urlInput;
    public Button xiaohongshuButton;

    /**
     * Static helper used by VideoUrlCallback. It opens PlayActivity with the video URI as a string
     * extra, an empty video name and the network_video flag set to true.
     */
    public static void playNetworkVideo(NetworkVideoFragment fragment, String videoUrl) {
        Uri uri = Uri.parse(videoUrl);
        Intent intent = new Intent(fragment.getActivity(), PlayActivity.class);
        intent.putExtra("video_uri", uri.toString());
        intent.putExtra("video_name", "");
        intent.putExtra("network_video", true);
        fragment.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginManager loginManager = LoginManager.getInstance();
        FragmentActivity activity = getActivity();
        // The listener ignores both outcomes. The request is sent only while the fragment is
        // attached to an activity.
        NoOpUserStatusListener listener = new NoOpUserStatusListener();
        if (activity != null) {
            ApiClient.postRequest(activity, "/user/updateStatus", null, new AuthResponseHandler(loginManager, listener));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            // 登录检查
            if (!LoginManager.getInstance().isLoggedIn()) {
                // The login callback does nothing, so after logging in the user must tap submit
                // again; no video request is sent on this tap.
                PhoneLoginDialog dialog = new PhoneLoginDialog(getActivity(), new EmptyLoginRequiredCallback());
                dialog.show();
                return;
            }

            // Whitespace at both ends is trimmed, so input that holds only spaces counts as empty
            // and is ignored without a message.
            String inputText = urlInput.getText().toString().trim();
            if (inputText.isEmpty()) {
                return; // 输入为空不处理
            }

            // 提取URL
            String actualUrl = null;
            Pattern pattern = Pattern.compile("(https?://\\S+)");
            Matcher matcher = pattern.matcher(inputText);
            if (matcher.find()) {
                actualUrl = matcher.group(1);
            }

            if (actualUrl != null && !actualUrl.isEmpty()) {
                // Disabling submit blocks a second request while this one is pending.
                // VideoUrlCallback re-enables the button and hides the progress bar on both
                // success and error.
                progressBar.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("url", actualUrl);

                ApiClient.postRequest(getActivity(), "/video/url", parameters, new VideoUrlCallback(this, actualUrl));
            } else {
                // This branch runs when the text contains no http or https URL at all.
                Toaster.showShort(getActivity().getString(R.string.url_not_found));
                return;
            }
        } else {
            // 其他按钮设置输入框文本
            if (v == bilibiliButton) {
                urlInput.setText("【【日语字幕】富士台晚间新闻 8月1日-哔哩哔哩】 https://b23.tv/IJWIeyc");
            } else if (v == clearButton) {
                urlInput.setText("");
            } else if (v == douyinButton) {
                urlInput.setText("6.46 复制打开抖音，看看【Sample Creator(示例作者)的作品】来泰国工作出差，有一位伴游助理感觉挺好！ # 泰国... https://v.douyin.com/iDYmdW8N/ aan:/ 03/30 a@A.te ");
            } else if (v == otherButton) {
                urlInput.setText(" https://www.436ca98d.com/html/202409/95676.html");
                urlInput.setText("我正在浏览这个网页，快来看看吧: https://100c9n4.ukdevilz.com/watch/-220447991_456239048");
                urlInput.setText("https://www.kanying.me/yun/41637/5/1/?sid_for_share=99125_4");
            } else if (v == pasteButton) {
                // Only the first clip item is used, and only if it has text. A missing clipboard,
                // an empty clip or an item without text leaves the input unchanged.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item.getText() != null) {
                            urlInput.setText(item.getText().toString());
                        }
                    }
                }
            } else if (v == xiaohongshuButton) {
                urlInput.setText("57 Sample Notes发布了一篇小红书笔记，快来看吧！ 😆 G3VX86v3JiU2CCI 😆 http://xhslink.com/MVDaXT，复制本条信息，打开【小红书】App查看精彩内容！");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_video, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tab_network));

        urlInput = view.findViewById(R.id.network_edittext_website);
        submitButton = view.findViewById(R.id.network_button_submit);
        pasteButton = view.findViewById(R.id.network_button_paste);
        clearButton = view.findViewById(R.id.network_button_clear);
        progressBar = view.findViewById(R.id.network_progressBar);
        douyinButton = view.findViewById(R.id.network_button_douyin);
        xiaohongshuButton = view.findViewById(R.id.network_button_xiaohongshu);
        bilibiliButton = view.findViewById(R.id.network_button_bilibili);
        otherButton = view.findViewById(R.id.network_button_other);

        // All seven buttons share this fragment's onClick, which tells them apart by reference.
        submitButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        douyinButton.setOnClickListener(this);
        xiaohongshuButton.setOnClickListener(this);
        bilibiliButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);

        // These four sample-text buttons are wired up but hidden with INVISIBLE, which keeps their
        // space in the layout.
        douyinButton.setVisibility(View.INVISIBLE);
        xiaohongshuButton.setVisibility(View.INVISIBLE);
        bilibiliButton.setVisibility(View.INVISIBLE);
        otherButton.setVisibility(View.INVISIBLE);

        return view;
    }
}
