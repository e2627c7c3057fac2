/*
 * Builds a modal dialog with two spinners, one for a video's spoken language and one for the
 * translation target, and reports the pair as short language codes. The constructor fills
 * display-name arrays, which fix spinner order, and name-to-code maps. show() inflates the layout
 * and binds the arrays; on confirm it looks each selected name up in its map and calls the
 * listener. Only the confirm button closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;

import java.util.Arrays;
import java.util.HashMap;

public final class LanguageSelectorDialog {
    public Context context;
    public String[] sourceLanguageNames;
    /**
     * Keyed by the exact display name shown in the source spinner; a name missing here gives a
     * null code on confirm.
     */
    public HashMap<String, String> sourceLanguageCodes;
    public String[] targetLanguageNames;
    public HashMap<String, String> targetLanguageCodes;
    /**
     * Called once on confirm; e.g. picking 自动识别 and 英语 passes auto, en and 自动识别.
     */
    public interface OnLanguageSelectedListener { void onLanguageSelected(String srcLangCode, String dstLangCode, String srcLangName); }

    // 构造函数
    public LanguageSelectorDialog(Context mContext) {
        this.context = mContext;
        // 初始化源语言
        sourceLanguageCodes = new HashMap<>();
        sourceLanguageCodes.put("自动识别", "auto");
        sourceLanguageCodes.put("日语", "ja");
        sourceLanguageCodes.put("中文", "zh");
        sourceLanguageCodes.put("英语", "en");
        sourceLanguageCodes.put("韩语", "ko");
        sourceLanguageCodes.put("德语", "de");
        sourceLanguageCodes.put("泰语", "th");
        sourceLanguageCodes.put("越南语", "vi");
        sourceLanguageCodes.put("法语", "fr");
        sourceLanguageCodes.put("俄语", "ru");
        sourceLanguageCodes.put("马来西亚语", "my");
        sourceLanguageCodes.put("西班牙语", "es");
        sourceLanguageCodes.put("葡萄牙语", "pt");
        sourceLanguageCodes.put("意大利语", "it");
        // 初始化目标语言
        targetLanguageCodes = new HashMap<>();
        targetLanguageCodes.put("中文", "zh");
        targetLanguageCodes.put("英语", "en");
        targetLanguageCodes.put("日语", "ja");
        targetLanguageCodes.put("韩语", "ko");
        targetLanguageCodes.put("德语", "de");
        targetLanguageCodes.put("泰语", "th");
        targetLanguageCodes.put("越南语", "vi");
        targetLanguageCodes.put("法语", "fr");
        targetLanguageCodes.put("俄语", "ru");
        targetLanguageCodes.put("马来西亚语", "my");
        targetLanguageCodes.put("西班牙语", "es");
        targetLanguageCodes.put("葡萄牙语", "pt");
        targetLanguageCodes.put("意大利语", "it");

        // This array, not the HashMap, sets spinner order, so the first entry, auto detection, is
        // preselected.
        sourceLanguageNames = new String[]{"自动识别", "日语", "中文", "英语", "韩语", "德语", "泰语", "越南语", "法语", "俄语", "马来西亚语", "西班牙语", "葡萄牙语", "意大利语"};

        // The target list has no auto entry, so Chinese, the first item, is the default target.
        targetLanguageNames = new String[]{"中文", "英语", "日语", "韩语", "德语", "泰语", "越南语", "法语", "俄语", "马来西亚语", "西班牙语", "葡萄牙语", "意大利语"};
    }

    public final void show(OnLanguageSelectedListener listener) {
        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_language_selector, null);
        builder.setView(dialogView);
        Spinner sp_source_language = dialogView.findViewById(R.id.spinner_source_language);
        Spinner sp_target_language = dialogView.findViewById(R.id.spinner_target_language);
        Button btnConfirm = dialogView.findViewById(R.id.button_confirm);

        // 源语言
        ArrayAdapter<String> sourceLanguageAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Arrays.asList(sourceLanguageNames));
        sourceLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_source_language.setAdapter(sourceLanguageAdapter);

        //目标语言
        ArrayAdapter<String> targetLanguageAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, targetLanguageNames);
        targetLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_target_language.setAdapter(targetLanguageAdapter);

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Back and outside taps can't close the dialog, so it ends only through the confirm
        // handler below.
        dialog.setCancelable(false);
        dialog.show();
        // 设置确认按钮监听器
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String srcLangName = sp_source_language.getSelectedItem().toString();
                String dstLangName = sp_target_language.getSelectedItem().toString();
                String srcLangCode = sourceLanguageCodes.get(srcLangName);
                String dstLangCode = targetLanguageCodes.get(dstLangName);
                // Catches a source name with no entry in the source map; the dialog stays open so
                // the user can pick again. The target code is passed on without this check.
                if (StringUtils.isNullOrEmpty(srcLangCode)){
                    Toaster.showShort("请选择视频语言");
                    return ;
                }
                // The listener may be null; the dialog is dismissed either way.
                if (listener != null) { listener.onLanguageSelected(srcLangCode, dstLangCode, srcLangName); }
                dialog.dismiss();
            }
        });
    }

}
