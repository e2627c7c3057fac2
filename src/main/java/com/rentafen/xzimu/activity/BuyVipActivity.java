/*
 * Shows the membership purchase screen: a horizontal product list, a vertical payment-method list,
 * an agreement checkbox with a tappable agreement link, and one button that starts the order. Each
 * resume asks the server for the product list again. A tap on the button passes three gates in
 * order (agreement ticked, user logged in, phone bound, asked once) before it posts the chosen
 * payway and product ids. It then opens the returned payment url in a web page and closes this
 * screen three seconds later. The title and button text switch between open and renew wording,
 * depending on whether membership has expired.
 */
package com.rentafen.xzimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.BindPhoneDialog;
import app.ui.PhoneLoginDialog;
import app.ui.callbacks.ProductListResponseCallback;
import app.ui.callbacks.RefreshOnDismissListener;
import app.ui.callbacks.VipProductListCallback;
import app.ui.callbacks.VipServiceLinkSpan;
import app.audio.ApiClient;
import app.audio.LoginManager;
import app.audio.MediaUtils;
import app.video.list.PaywayAdapter;
import app.video.list.ProductAdapter;

import app.model.PaywayModel;
import app.model.ProductModel;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipActivity extends AppCompatActivity implements View.OnClickListener, ProductAdapter.OnProductSelectedListener, PaywayAdapter.OnPaywaySelectedListener {

    public LoginManager loginManager;
    public CheckBox agreementCheckBox; // 服务协议 CheckBox

    /**
     * Both lists are final, and these same instances are passed to the two adapters in onCreate,
     * so their contents must be changed in place.
     */
    public final ArrayList<ProductModel> products = new ArrayList<>();
    public final ArrayList<PaywayModel> paywayItems = new ArrayList<>();
    /**
     * startPurchase reads both ids without a null check, so both choices must be set before a tap
     * that gets past the three gates.
     */
    public ProductModel selectedProduct;
    public PaywayModel selectedPayway;

    public Button openButton;


    public ProductAdapter productAdapter;
    public PaywayAdapter paywayAdapter;
    public RecyclerView productRecycler;
    public RecyclerView paywayRecycler;

    public TextView agreementText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip);

        loginManager = LoginManager.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.vip_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        openButton = (Button) findViewById(R.id.vip_open_membership);
        openButton.setOnClickListener(this);

        agreementCheckBox = (CheckBox) findViewById(R.id.vip_agreement_checkbox);
        // The box always starts unticked, so every visit needs an explicit tick before
        // startPurchase will go on.
        agreementCheckBox.setChecked(false);
        agreementText = (TextView) findViewById(R.id.vip_agreement_textview);
        SpannableString spannableString = new SpannableString(getString(R.string.vip_agreement_read_and_accepted));
        // The span covers the six characters of 《服务协议》 from where that text begins, so the string
        // resource must contain it exactly. Otherwise indexOf gives -1 and setSpan rejects the
        // negative range.
        int startIndex = getString(R.string.vip_agreement_read_and_accepted).indexOf("《服务协议》");
        ClickableSpan clickableSpan = new VipServiceLinkSpan(this);
        spannableString.setSpan(clickableSpan, startIndex, startIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spannableString);
        // Taps only reach the ClickableSpan with LinkMovementMethod set; without it the link text
        // shows but does nothing.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        toolbar = (Toolbar) findViewById(R.id.vip_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productRecycler = (RecyclerView) findViewById(R.id.vip_product_recyclerView);
        paywayRecycler = (RecyclerView) findViewById(R.id.vip_payway_recyclerView);

        productRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        paywayRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        productAdapter = new ProductAdapter(products, this);
        paywayAdapter = new PaywayAdapter(paywayItems, this);

        productRecycler.setAdapter(productAdapter);
        paywayRecycler.setAdapter(paywayAdapter);

        // Sets the title and button text at once from the stored expiry state, before any server
        // reply arrives.
        this.updateViews();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so coming back from the payment page
        // fetches the product list again. The reply goes to ProductListResponseCallback with this
        // activity.
        ApiClient.postRequest(this, "/trade/productList", new HashMap<>(), new ProductListResponseCallback(this));
    }

    /**
     * Set once the bind-phone dialog has been shown and never cleared here, so one instance of
     * this screen shows that dialog at most once. A later tap with no phone on record goes
     * straight on to the order.
     */
    public boolean bindDialogShown = false;

    public final void startPurchase() {
        // Check if user has agreed to the service agreement
        if (!agreementCheckBox.isChecked()) {
            Toaster.showShort(getString(R.string.vip_agreement_prompt));
            MediaUtils.shakeCheckBox(agreementCheckBox);
            return;
        }

        // If the user is not logged in, the phone login dialog opens and this call stops without
        // placing an order.
        if (!this.loginManager.isLoggedIn()) {
            var dialog = new PhoneLoginDialog(this, new VipProductListCallback(this));
            dialog.show();
            return;
        } else {
            // If the user is logged in with no phone on record, the first tap asks to bind one and
            // stops. On the next tap bindDialogShown is true, and the order goes ahead either way.
            if (StringUtils.isNullOrEmpty(this.loginManager.getPhone())) {
                if (!bindDialogShown) {
                    var dialog = new BindPhoneDialog(this, new RefreshOnDismissListener(this));
                    dialog.show();
                    bindDialogShown = true;
                    return;
                }
            }
        }

        HashMap<String, String> data = new HashMap<>();
        // Ids are sent as strings by appending them to an empty string. For example, payway id 3
        // and product id 12 post paywayId "3" and productId "12".
        data.put("paywayId", this.selectedPayway.id + "");
        data.put("productId", this.selectedProduct.id + "");

        // The button is disabled while the order request is in flight, so repeat taps cannot post
        // a second order. Both callbacks turn it back on.
        openButton.setEnabled(false);
        var activity = this;
        ApiClient.postRequest(this, "/trade/makeOrder", data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result, String msg) throws JSONException {
                // The button is re-enabled before url is read, so it works again even if getString
                // below throws.
                openButton.setEnabled(true);
                var url = result.getString("url");
                Log.e("XTAG", url);
                // The payment page opens on top of this screen, and this screen finishes 3000 ms
                // later through a main-looper handler. After that, the back stack no longer holds
                // it.
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);

                (new Handler(Looper.getMainLooper())).postDelayed(() -> activity.finish(), 3000);
            }

            @Override
            public void onError(int code, String msg) {
                // The server's message is shown to the user as it arrives.
                Toaster.showShort(msg);
                openButton.setEnabled(true);
            }
        });
    }

    // Called when the bind-phone dialog closes either way; the screen is refreshed and the next tap goes on to the order.
    public final void onBindPhoneDialogClosed() {
        this.updateViews();
    }

    // Called after a phone login from this screen; the title and button follow the new membership state.
    public final void onPhoneLoginSuccess() {
        this.updateViews();
    }

    /**
     * Both texts come from LoginManager.isExpired. When expired, the title and button use the open
     * wording; otherwise they use the renew wording.
     */
    public final void updateViews() {
        var actionBar = getSupportActionBar();
        boolean isExpired = this.loginManager.isExpired();
        actionBar.setTitle(isExpired ? R.string.vip_open_membership : R.string.vip_renew_membership);
        openButton.setText(isExpired ? R.string.vip_open_membership_atonce : R.string.vip_renew_membership_atonce);
    }

    @Override
    public void onClick(View v) {
        // Only the open button is registered with this listener in onCreate, and the id check
        // keeps any other view from starting a purchase.
        if (v.getId() == R.id.vip_open_membership) {
            this.startPurchase();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Carries the activity to app.tasks.TargetActionRunnable's kind 7, which asks whether the payment went through.
     */
    public static final class PayConfirmHolder {
        public final BuyVipActivity activity;

        public PayConfirmHolder(BuyVipActivity activity) {
            this.activity = activity;
        }
    }

}
