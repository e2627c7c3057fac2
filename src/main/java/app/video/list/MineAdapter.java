/*
 * Feeds a RecyclerView for an account page built from DeferredRunnable items, where each item's
 * viewType picks a layout. onBindViewHolder fills either a login and membership header or a plain
 * menu row with the item's title. The header reads login state, phone and expiry from the
 * LoginManager singleton and from the shared preferences file my_preferences, and its button opens
 * BuyVipActivity. Every row, the header included, also gets a PlayClickListener of kind 1 for its
 * item. refresh() rebinds all rows after the list or the login state changes.
 */
package app.video.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.LoginManager;
import app.model.DeferredRunnable;
import app.ui.callbacks.PlayClickListener;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.BuyVipActivity;

import java.util.List;

public final class MineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Activity activity;
    /**
     * Holds the caller's list by reference, so changes to it show only after refresh() or another
     * notify call.
     */
    public List<DeferredRunnable> items;
    /**
     * Taken once at construction; each bind asks it again for login and expiry state.
     */
    public LoginManager vipManager;

    public MineAdapter(FragmentActivity activity, List<DeferredRunnable> items) {
        this.activity = activity;
        this.items = items;
        this.vipManager = LoginManager.getInstance();
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public final int getItemViewType(int position) {
        // The value must be one that onCreateViewHolder handles: 0 and 1 give menu rows, 2 gives
        // the login header, and anything else gives a spaced menu row.
        return items.get(position).viewType;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeferredRunnable item = items.get(position);
        if (holder instanceof VipLoginViewHolder) {
            VipLoginViewHolder vipHolder = (VipLoginViewHolder) holder;
            // The hint and the phone/status pair have opposite visibility: logged out shows only
            // the hint, logged in shows only phone and status, and INVISIBLE keeps the space of
            // hidden views.
            vipHolder.loginHint.setVisibility(this.vipManager.isLoggedIn() ? View.INVISIBLE: View.VISIBLE);
            vipHolder.phoneNumber.setVisibility(this.vipManager.isLoggedIn() ? View.VISIBLE : View.INVISIBLE);
            vipHolder.membershipStatus.setVisibility(this.vipManager.isLoggedIn() ? View.VISIBLE : View.INVISIBLE);
            // When membership has not expired, the text is the stored SP_loginExpireDate (empty if
            // never saved) followed by the vip_expire text; when it has expired, the text is the
            // unlock-all-features string.
            final String status = this.vipManager.isExpired() ? activity.getString(R.string.vip_unlock_all_features) : vipManager.context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getString("SP_loginExpireDate", "") + activity.getString(R.string.vip_expire);
            // With no phone, the text is a fixed prefix followed by the stored SP_uid, or the bare
            // prefix if no uid was saved.
            String phoneText = StringUtils.isNullOrEmpty(vipManager.getPhone()) ? "匿名用户" + vipManager.context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getString("SP_uid", "") : vipManager.getPhone();
            vipHolder.phoneNumber.setText(phoneText);
            vipHolder.membershipStatus.setText(status);
            // The badge shows, and the button offers renewal, only while membership has not
            // expired.
            vipHolder.vipBadge.setVisibility(this.vipManager.isExpired() ? View.INVISIBLE : View.VISIBLE);
            vipHolder.openMembershipButton.setText(this.vipManager.isExpired() ? activity.getString(R.string.vip_open_membership) : activity.getString(R.string.vip_renew_membership));
            vipHolder.openMembershipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, BuyVipActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else if (holder instanceof MenuViewHolder) {
            MenuViewHolder menuHolder = (MenuViewHolder) holder;
            menuHolder.title.setText(item.title);
        }
        // Set for every holder type, so the header row itself is clickable as well as its button.
        holder.itemView.setOnClickListener(new PlayClickListener(1, item));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mine_item, parent, false);
                return new MenuViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mine_item_with_spacing, parent, false);
                return new MenuViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mine_login_vip_item, parent, false);
                return new VipLoginViewHolder(view);
        }
        // Unknown view types use the spaced menu layout, the same as type 1.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mine_item_with_spacing, parent, false);
        return new MenuViewHolder(view);
    }

    public static final class VipLoginViewHolder extends RecyclerView.ViewHolder {
        public TextView loginHint;
        public TextView phoneNumber;
        public TextView membershipStatus;
        public Button openMembershipButton;
        public ImageView vipBadge;

        public VipLoginViewHolder(View itemView) {
            super(itemView);
            loginHint = itemView.findViewById(R.id.vip_click_to_login);
            phoneNumber = itemView.findViewById(R.id.vip_phone_number);
            membershipStatus = itemView.findViewById(R.id.vip_membership_status);
            openMembershipButton = itemView.findViewById(R.id.vip_open_membership);
            vipBadge = itemView.findViewById(R.id.vip_badge);
        }
    }

    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public MenuViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.menu_title);
        }
    }
}
