/*
 * Shows a sliding dialog that lists the accounts saved in UserDatabase, lets the user pick one,
 * remove one or ask to add another, and reports each choice through AccountListener. The
 * constructor builds the database, cookie helper and settings store and wires the views once;
 * show() reloads the list before each display. The active account lives in the static
 * WebUtils.sessionHolder, mirrored by the id kept in SettingsStore, and the adapter highlights
 * whichever row matches it. The cookie methods copy an account's stored cookie string into the
 * WebView cookie jar, or read the live cookie back to find which saved account is signed in.
 */
package com.evrevia.accounts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrevia.ads.BannerAdView;
import com.evrevia.storage.SettingsStore;
import com.evrevia.customeView.RoundedImageView;
import com.evrevia.facebooklite.R;
import com.evrevia.model.UserAccount;
import com.evrevia.util.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private SettingsStore currentUserStore;
    private CookieHelper cookieHelper;
    private UserDatabase userDb;

    private RecyclerView accountList;
    private AccountAdapter adapter;
    /**
     * Backing list for the adapter; it is replaced wholesale by getAllUsers() rather than edited,
     * so each replacement must be followed by notifyDataSetChanged().
     */
    private List<UserAccount> accounts = new ArrayList<>();

    private RelativeLayout addAccountButton;
    private FrameLayout adContainer;


    /**
     * Receives the chosen account, or null both when the add button is pressed and when the active
     * account is removed.
     */
    private AccountListener listener;


    public AccountDialog(Context context, AccountListener listener){
        this.listener = listener;
        this.context = context;
        initViews();
    }

    private void initViews(){
        userDb=new UserDatabase(context);
        cookieHelper = new CookieHelper(context);
        currentUserStore = new SettingsStore(context);
        // Must run before any query, because it copies the bundled database file into place the
        // first time; an IOException is only printed.
        try {
            userDb.prepareDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dialog = new Dialog(context, R.style.DialogSlideAnim);
        // requestFeature has to come before setContentView; Android throws if a window feature is
        // requested after content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_multi_account);

        addAccountButton = (RelativeLayout) dialog.findViewById(R.id.btnAddFBAcount);
        adContainer = (FrameLayout) dialog.findViewById(R.id.adcontener);
        addAccountButton.setOnClickListener(this);

        accountList = (RecyclerView) dialog.findViewById(R.id.rcvAccount);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        accountList.setLayoutManager(linearLayoutManager);
        adapter = new AccountAdapter();
        accountList.setAdapter(adapter);

        // Created only for what its constructor does with adContainer; no reference to the banner
        // is kept.
        new BannerAdView(context,adContainer);
    }

    /**
     * Reloads from the database on every call, so accounts saved or deleted since the last display
     * appear.
     */
    public void show() {
        accounts=userDb.getAllUsers();
        adapter.notifyDataSetChanged();
        dialog.show();
    }

    /**
     * Deleting the active account also resets the stored current user to the "current_user"
     * placeholder, which getUser and getCurrentAccount treat as no user, clears the session and
     * notifies the listener with null.
     */
    public void removeAccount(String id){
        userDb.deleteUser(id);
        if(WebUtils.sessionHolder !=null){
            if(WebUtils.sessionHolder.getId().equals(id)){
                currentUserStore.setCurrentUser("current_user");
                WebUtils.sessionHolder =null;
                listener.onAccountSelected(null);
            }
        }
    }

    public void saveAccount(UserAccount account){
        userDb.saveUser(account);
    }

    public UserAccount getAccount(String id){
        return userDb.getUser(id);
    }

    /**
     * Returns the whole cookie string, and only when it contains "_user".
     */
    public String getUserCookie(){
        String s=null;
        if(cookieHelper !=null){
            String cookie= cookieHelper.getCookie();
            // contains matches any cookie whose name ends in _user, so a pair such as "x_user=5"
            // qualifies.
            if(cookie!=null&&cookie.contains("_user")){
                s=cookie;
            }

        }
        return s;
    }

    /**
     * Prefers the live cookie: for "a=1; b_user=42; c=3", indexOf("_user=") is 6, the substring
     * from 12 is "42; c=3", and its first ';' field "42" is looked up. Without such a cookie it
     * falls back to the id in SettingsStore unless that is the placeholder. Any exception leaves
     * the result null.
     */
    public UserAccount getCurrentAccount(){
        UserAccount account=null;
        String cookieString=getUserCookie();
        try{
            if(cookieString!=null){
                // the user id is the value after "_user=" up to the next ';'
                String parseCookieString=cookieString.substring(cookieString.indexOf("_user=")+6);
                account=getAccount(parseCookieString.split(";")[0]);
            } else{
               String userId =currentUserStore.getCurrentUser();
                if(!userId.equals("current_user"))
                    account=userDb.getUser(userId);
            }
        }
        catch(Exception ex){

        }

        return account;
    }

    @Override
    public void onClick(View view) {
        // Only the add button is registered with this listener; it signals a new login with null
        // and closes the dialog.
        switch (view.getId()) {
            case R.id.btnAddFBAcount:
                listener.onAccountSelected(null);
                dialog.dismiss();
                break;
        }
    }

    public void clearCookies(){
       if(cookieHelper !=null){
           cookieHelper.clearCookies();
       }
    }

    /**
     * Clears the jar first so the previous account's cookies do not mix with the new ones. In
     * forced mobile user-agent mode the no-script cookie string is applied, and when the account
     * has none the jar stays empty; otherwise the regular cookie string is applied.
     */
    public void applyAccountCookies(UserAccount account){
        if(cookieHelper !=null&&account!=null){
            cookieHelper.clearCookies();
            if(WebUtils.forceMobileUserAgent){
                if(account.getCookieNoScript()!=null)
                    cookieHelper.setCookies(account.getCookieNoScript());
            }else{
                cookieHelper.setCookies(account.getCookie());
            }
        }
    }

    /**
     * Non-static inner adapter that reads the enclosing accounts field directly, so the item count
     * and bindings follow whichever list the dialog last assigned.
     */
    private class AccountAdapter extends RecyclerView.Adapter {

        public class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public RoundedImageView avatarView;
            public ImageView removeButton;
            public LinearLayout infoLayout;
            public RelativeLayout itemLayout;

            public AccountViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.txtName);
                avatarView = (RoundedImageView) itemView.findViewById(R.id.imgAvatar);
                removeButton = (ImageView) itemView.findViewById(R.id.imageRemove);
                infoLayout = (LinearLayout) itemView.findViewById(R.id.userInfo);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.itemuser);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from createAccountViewHolder, so the cast always holds.
            bindAccount((AccountViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAccountViewHolder(parent, viewType);
        }

        public AccountViewHolder createAccountViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_account, parent, false);

            return new AccountViewHolder(view);
        }

        public void bindAccount(final AccountViewHolder holder, final int position) {
            final UserAccount account = accounts.get(position);
            // Marks the row of the current session as selected so the item layout's selected state
            // can style it.
            if (WebUtils.sessionHolder != null && account.getId().equals(WebUtils.sessionHolder.getId())) {
                holder.itemLayout.setSelected(true);
            } else {
                holder.itemLayout.setSelected(false);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After deletion the list is reloaded from the database rather than edited in
                    // place, keeping row positions aligned with the stored rows.
                    removeAccount(account.getId());
                    accounts = userDb.getAllUsers();
                    adapter.notifyDataSetChanged();
                }
            });

            holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the row again by the position captured at bind time; the pick becomes
                    // the session and is persisted as the current user, and the adapter refreshes
                    // so the highlight moves before the dialog closes.
                    UserAccount account = accounts.get(position);
                    WebUtils.sessionHolder =account;
                    currentUserStore.setCurrentUser(account.getId());
                    listener.onAccountSelected(account);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            // The avatar URL is a string resource formatted with the account id; Glide caches it
            // on disk and hands a 300x300 center-cropped bitmap straight to the RoundedImageView
            // through a SimpleTarget.
            Glide.with(context).load(String.format(context.getString(R.string.image__avartar_url), account.getId())).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>(300, 300) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation animation) {
                    holder.avatarView.setImageBitmap(bitmap);
                }
            });
            holder.nameView.setText(account.getName());
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }
    }

    /**
     * Single callback for every outcome of the dialog; a null argument means no account is
     * selected.
     */
    public interface AccountListener {
        void onAccountSelected(UserAccount account);
    }
}
