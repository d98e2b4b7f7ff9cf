/*
 * Shows a centered dialog where the signed-in member can change their nickname, replace or remove
 * their profile image, or log out. Nickname edits go to a NicknameChecker, whose callbacks enable
 * or disable the confirm button. An image change goes through an items menu, the gallery picker,
 * AttachmentFiles preparation and the image editor. The edited file is then uploaded, and the
 * returned URL is stored with an update code. Confirm sends the nickname, image URL and code
 * through the checker. Every dismiss reports the member and a saved flag to the listener, and
 * EventBus delivers menu and activity results only between onStart and onStop.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.ColoredTextBuilder;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.UriFileUtils;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestLauncher;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestActivity;
import com.naver.glink.android.sdk.ui.profile.image.ImageEditDialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.AttachmentFiles;
import com.naver.glink.android.sdk.ui.write.PermissionHelper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class ProfileModifyDialogFragmentView extends DialogFragmentView {
    /**
     * Request code handed to PermissionHelper when read-storage permission has to be asked for
     * before the gallery can open.
     */
    private static final int PERMISSION_REQUEST_CODE = 1502;
    /**
     * onActivityResult compares incoming result events against this code to recognise the gallery
     * pick.
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 8864;

    /**
     * The member and listener are set straight on fields rather than put in the Bundle, so the
     * arguments stay empty; onViewCreated dismisses at once if member is null.
     */
    public static ProfileModifyDialogFragmentView newInstance(Context context, Responses.MemberResponse member, ProfileUpdateListener listener) {
        Bundle args = new Bundle();
        ProfileModifyDialogFragmentView fragment = new ProfileModifyDialogFragmentView(context);
        fragment.setArguments(args);
        fragment.member = member;
        fragment.listener = listener;
        return fragment;
    }
    /**
     * Each code is sent to updateMember as imageUpdateOption; updateImageOption decides which URL
     * goes with it.
     */
    enum UPDATE_OPTION {
        CHANGE_IMAGE("U"), DELETE_IMAGE("D"), UNCHAGE_IMAGE("N");
        String code;
        UPDATE_OPTION(String code) {
            this.code = code;
        }
        public String getCode() {
            return code;
        }
    }
    /**
     * Kept so onViewCreated can look up child views and resize the dialog; cleared in onDestroy.
     */
    private View contentView;
    /**
     * Called from onDialogDismiss with the member object, whose nickname may have been updated in
     * place, and whether confirm was pressed.
     */
    public interface ProfileUpdateListener {
        void onProfileUpdated(Responses.MemberResponse member, boolean saved);
    }
    
    private View closeButton;
    
    private View confirmButton;
    
    private View logoutButton;
    
    private View nicknameDeleteButton;
    
    private EditText nicknameEdit;
    
    private TextView validCheckText;
    private ImageView profileImageView;

    /**
     * imageUrl and imageUpdateOption are always written together by updateImageOption and are sent
     * together on confirm; only the CHANGE_IMAGE code keeps a non-empty URL.
     */
    private String imageUrl;
    private String imageUpdateOption;

    /**
     * Last validity reported by the checker with a non-null response; an image upload or delete
     * uses it to decide whether confirm may be enabled.
     */
    private boolean nicknameValid;
    /**
     * Set when confirm is clicked, before the update result is known, and passed to the listener
     * on dismiss.
     */
    private boolean saved;
    /**
     * Becomes true after an upload or delete; its negation is passed to every checkNickname call
     * made after onViewCreated's setup.
     */
    private boolean imageChanged;
    private Responses.MemberResponse member;
    private ProfileUpdateListener listener;

    /**
     * Upload key, fetched on the first upload and reused by later uploads while the dialog lives.
     */
    private Responses.AttachAuthResponse attachAuthResponse;
    private NicknameChecker nicknameChecker;

    public ProfileModifyDialogFragmentView(Context context) {
        super(context);
    }

    /**
     * AttachmentFiles prepares the picked image asynchronously; the callback turns the prepared
     * URI into a file path and opens the editor with it.
     */
    private void startImageCrop(Uri imageUri) {
        AttachmentFiles.prepareImage(getContext(), imageUri, new AttachmentFiles.ImageSelectCallback() {
            @Override
            public void onImageReady(Uri imageUri) {
                startImageEdit(UriFileUtils.getPath(getContext(), imageUri));
            }
        }, 100, false);
    }


    /**
     * Shows the local edited file rather than the uploaded URL, marks the image changed, and
     * enables confirm only if the nickname is currently valid. It then records the uploaded URL
     * under the CHANGE_IMAGE code.
     */
    private void showProfileImage(final String filePath, String uploadedImageUrl) {

        Glide.with(getContext())
                .load(filePath)
                .asBitmap()
                .placeholder(R.drawable.gl_img_personal_profile_none)
                .centerCrop()
                .into(new BitmapImageViewTarget(profileImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Glide may deliver the bitmap after the dialog has left the window, so
                        // the drawable is only set while this view is still attached.
                        if (isAttachedToWindow()) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(
                                            getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            setDrawable(circularBitmapDrawable);
                        }
                    }
                });
        imageChanged = true;
        confirmButton.setEnabled(nicknameValid);
        updateImageOption(uploadedImageUrl,UPDATE_OPTION.CHANGE_IMAGE.getCode());
    }

    /**
     * At most one editor is opened: the "imagecrop" tag is looked up first, and the same tag names
     * the back-stack entry. Saving starts the upload; cancelling leaves the current image and
     * update code unchanged.
     */
    private void startImageEdit(String image) {
        if (isAttachedToWindow() &&
                FragmentStackManager.getInstance().getFragment("imagecrop") == null) {
            ImageEditDialogFragmentView crop = ImageEditDialogFragmentView.newInstance(getContext(), image,
                    new ImageEditDialogFragmentView.ImageEditListener() {
                        @Override
                        public void onImageSaved(String filePath) {
                            ensureAuthAndUpload(filePath);
                        }
                        @Override
                        public void onCancelled() {

                        }
                    });
            FragmentStackManager.getInstance()
                    .beginTransaction()
                    .add(crop, "imagecrop")
                    .addToBackStack("imagecrop")
                    .commit();
        }
    }

    /**
     * Example: (url "a", "U") keeps imageUrl "a"; (null, "D") and (null, "N") give ""; an unknown
     * code such as "X" gives "" and resets the option to "N".
     */
    private void updateImageOption(String url,String option){

        imageUpdateOption = option;
        if(UPDATE_OPTION.CHANGE_IMAGE.getCode().equals(imageUpdateOption)){
            imageUrl = url;
        }else if(UPDATE_OPTION.DELETE_IMAGE.getCode().equals(imageUpdateOption)){
            imageUrl = "";
        }else if(UPDATE_OPTION.UNCHAGE_IMAGE.getCode().equals(imageUpdateOption)){
            imageUrl = "";
        }else {
            imageUrl = "";
            imageUpdateOption = UPDATE_OPTION.UNCHAGE_IMAGE.getCode();
        }
    }

    /**
     * SdkUtils2.isCafeApi() picks which key request to send. On failure a network error is shown,
     * nothing is uploaded, and the cache stays null so the next save asks again.
     */
    private void ensureAuthAndUpload(final String filePath) {
        if (attachAuthResponse == null) {
            (SdkUtils2.isCafeApi() ? Requests.attachAuthRequest() : GRequests.photoKeyRequest())
                    .showProgress(true)
                    .execute(getContext(), new RequestListener<Responses.AttachAuthResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachAuthResponse response) {
                            attachAuthResponse = response;
                            uploadImage(filePath);
                        }

                        @Override
                        public void onFailure(Responses.AttachAuthResponse response, VolleyError error) {
                            AlertDialogFragmentView.showMessage(getContext(), getResources().getString(R.string.network_error));
                        }
                    });
        } else {
            uploadImage(filePath);
        }
    }

    /**
     * The same flag chooses the upload request and its response type; the cafe response supplies
     * imagePath, the other one url. On failure only a message is shown, so the previous image and
     * update code stay in force.
     */
    private void uploadImage(final String filePath) {
        File attach = new File(filePath);
        if (attach == null) {
            AlertDialogFragmentView.showMessage(getContext(), getResources().getString(R.string.unable_load_images));
            return;
        }
        if (SdkUtils2.isCafeApi()) {
            Requests.attachImageRequest(attachAuthResponse, attach)
                    .showProgress(true)
                    .execute(getContext(), new RequestListener<Responses.AttachImageResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachImageResponse response) {
                            showProfileImage(filePath,response.imagePath);
                        }
                        @Override
                        public void onFailure(Responses.AttachImageResponse response,VolleyError error){
                            AlertDialogFragmentView.showMessage(getContext(), getResources().getString(R.string.image_upload_fail_message));
                        }
                    });
        } else {
            GRequests.attachImageRequest(attachAuthResponse, attach)
                      .showProgress(true)
            .execute(getContext(), new RequestListener<GResponses.AttachImageResponse>() {
                @Override
                public void onSuccess(GResponses.AttachImageResponse response) {
                    showProfileImage(filePath,response.url);
                }
                @Override
                public void onFailure(GResponses.AttachImageResponse response, VolleyError error) {
                    AlertDialogFragmentView.showMessage(getContext(), getResources().getString(R.string.image_upload_fail_message));
                }
            });
        }

    }

    /**
     * Must run before any checkNickname or updateMember call; onViewCreated creates the checker
     * before wiring the text watcher and confirm button.
     */
    private void initNicknameChecker() {
        nicknameChecker = new NicknameChecker(new NicknameChecker.NicknameListener() {
            @Override
            public void onNicknameCheckStart() {
                // Confirm stays disabled while a check is in flight, so a nickname whose result
                // has not arrived cannot be submitted.
                confirmButton.setEnabled(false);
            }

            @Override
            public void onJoinSuccess(Response gResponse) {
                // Copies the edited text into the shared member object so the dismiss listener
                // sees the new nickname, re-runs the check with it, shows the completion toast and
                // closes the dialog.
                member.nickname = nicknameEdit.getText().toString();
                nicknameChecker.checkNickname(member.nickname,!imageChanged,false,
                        member,getContext());
                Toast.makeText(getContext(), getContext().getString(R.string.modify_complete_message), Toast.LENGTH_SHORT).show();
                dismiss();
            }
            @Override
            public void onJoinFailure(Response response, VolleyError volleyError) {
                // The message shown comes from the response's error object.
                AlertDialogFragmentView.showMessage(getContext(), response.getError().errorMessage);
            }

            @Override
            public void onAvailabilityResult(Responses.AvailableResponse response, String error, boolean isValid, int colorId) {
                ColoredTextBuilder textBuilder = new ColoredTextBuilder();
                textBuilder.append(error, ContextCompat.getColor(getContext(), colorId));
                validCheckText.setText(textBuilder.build());
                // A null response leaves nicknameValid as it was, yet the button still follows
                // isValid, so an image change can later re-enable confirm from the older value.
                if(response != null){
                    nicknameValid = isValid;
                }
                confirmButton.setEnabled(isValid);
            }
        });
    }

    /**
     * Nothing happens unless the user confirms. On confirm the current login type logs out, the
     * keyboard is hidden, the home tab is selected, a toast is shown and the dialog closes.
     */
    private void confirmLogout() {
        AlertDialogFragmentView.showConfirm(getContext(), getContext().getString(R.string.logout_confirm_message),
                new AlertDialogFragmentView.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        LoginHelper.currentLoginType().logout(getContext());
                        hideNicknameKeyboard();
                        TabsHelper.selectTab(Tab.Type.HOME);
                        Toast.makeText(getContext(), getContext().getString(R.string.logout_complete_message), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
    }

    /**
     * The menu labels are copied into a list for the items dialog. The choice returns later as an
     * EventBus ItemSelection tagged "PROFILE_DIALOG_TAG", which onItemSelected matches against the
     * same labels.
     */
    private void showImageMenu() {
        ArrayList<String> items = new ArrayList<>();
        for (String item : menuItems) {
            items.add(item);
        }
        showItemsDialog("PROFILE_DIALOG_TAG", getContext().getString(R.string.profile_string), items);
    }

    /**
     * Without read-storage permission this call only requests it, and the gallery opens on a later
     * tap once permission is granted. With permission, ACTION_PICK is launched through
     * RequestLauncher, and the result comes back as an ActivityResultEvent.
     */
    private void pickImageFromGallery() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionHelper.hasPermissions(getContext(), permissions)) {
            PermissionHelper.requestPermissions(getContext(), PERMISSION_REQUEST_CODE, permissions);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            RequestLauncher.launch(getContext(), intent, PICK_IMAGE_REQUEST_CODE);
            // On setups where SdkUtils2 asks for it, the dialog is hidden while picking;
            // onActivityResult makes it visible again.
            if (SdkUtils2.shouldHideWhilePicking(getContext())) setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        contentView = inflater.inflate(R.layout.fragment_profile_modify, null);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistering in onStop limit menu and activity-result events to
        // the started period.
        EventBus.register(this);
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // Transparent background so only the inflated card shows over the dimmed window.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }


    /**
     * Runs on every dismiss, including close, logout and a successful update, so listeners must
     * check saved. Prepared image files are cleared from the cache each time.
     */
    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onProfileUpdated(member, saved);
        }
        AttachmentFiles.clearCache(getContext());
        super.onDialogDismiss(dialog);
    }

    /**
     * Placeholder labels shared by all instances; onViewCreated overwrites them with localized
     * strings, and onItemSelected compares the chosen item against whatever they hold.
     */
    private static String[] menuItems = {"photo", "delete"};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a member nothing below is set up, so all view fields stay null.
        if (member == null) {
            dismiss();
            return;
        }
        // If no WindowManager is returned, size stays 0 by 0.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        }

        initNicknameChecker();
        // Each view creation resets the state: not saved, nickname treated as valid, and no image
        // change with an empty URL.
        saved = false;
        nicknameValid = true;
        updateImageOption(null,UPDATE_OPTION.UNCHAGE_IMAGE.getCode());
        if (contentView != null) {
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            // Example: a 1080-pixel-wide display gives 918 when not wide (0.85) and 594 when wide
            // (0.55).
            int maxWidth = (int) (SdkUtils2.isWideScreen() ? size.x * 0.55 : size.x * 0.85);
            layoutParams.width = maxWidth;
            validCheckText = (TextView) contentView.findViewById(R.id.valid_check_text);
            validCheckText.setText(NicknameChecker.getNicknameRuleMessage(getContext()));
            nicknameEdit = (EditText) contentView.findViewById(R.id.nickname);
            nicknameEdit.setText(member.nickname);
            // The cursor moves to the end only when there is an existing nickname.
            if(member.nickname != null) {
                nicknameEdit.setSelection(nicknameEdit.getText().length());
            }
            nicknameEdit.setFilters(NicknameChecker.getNicknameFilters());
            nicknameEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                  // Every keystroke starts a new check, and each check first disables confirm
                  // through onNicknameCheckStart.
                  nicknameChecker.checkNickname(s.toString(),!imageChanged,true,
                          member,getContext());
                }
            });
            nicknameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideNicknameKeyboard();
                    }
                }
            });
            nicknameDeleteButton = contentView.findViewById(R.id.nickname_deletion);
            nicknameDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text also fires the text watcher; nicknameValid is then forced
                    // false.
                    nicknameEdit.setText(null);
                    nicknameValid = false;
                }
            });
            closeButton = contentView.findViewById(R.id.btn_close_modify);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            confirmButton = contentView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The update is sent with the current image URL and code; saved is set at
                    // once, whether or not the update later succeeds.
                    nicknameChecker.updateMember(nicknameEdit.getText().toString(),member,imageUrl,imageUpdateOption,getContext());
                    hideNicknameKeyboard();
                    saved = true;
                }
            });
            SdkUtils2.theme().applyTo(confirmButton);
            logoutButton = contentView.findViewById(R.id.btn_logout);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLogout();
                }
            });

            profileImageView = (ImageView) contentView.findViewById(R.id.profile_image);
                // The initial image comes from the member's stored profile image, shown in a
                // circle like the edited one.
                Glide.with(getContext())
                        .load(member.profileImage)
                        .asBitmap()
                        .placeholder(R.drawable.gl_img_personal_profile_none)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(profileImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                if (isAttachedToWindow()) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(
                                                    getContext().getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    setDrawable(circularBitmapDrawable);
                                }
                            }
                        });

            profileImageView.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    showImageMenu();
                }
            });

            View profileImageLayout = contentView.findViewById(R.id.profile_image_layout);
            View profileImageStroke = contentView.findViewById(R.id.profile_image_stroke);
            // All three image views are scaled to the same 70 by 70 size so the stroke and frame
            // line up with the picture.
            SdkUtils2.getScaler().setSize(profileImageView, 70, 70);
            SdkUtils2.getScaler().setSize(profileImageLayout, 70, 70);
            SdkUtils2.getScaler().setSize(profileImageStroke, 70, 70);

            // Localized labels replace the shared placeholders before the menu can be opened.
            menuItems[0] = getContext().getString(R.string.photo_album);
            menuItems[1] = getContext().getString(R.string.delete);

            // The initial check uses the stored nickname; imageChanged is still false here, so
            // true is passed.
            nicknameChecker.checkNickname(member.nickname,imageChanged ? false : true,false,
                    member,getContext());
        }

        // The parent's onViewCreated runs only after all views are wired.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void applyWindowParams(WindowManager.LayoutParams winParams) {
        if (winParams != null) {
            winParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            winParams.gravity = Gravity.CENTER;
            winParams.dimAmount = 0.6f;
            winParams.format = PixelFormat.TRANSPARENT;
            winParams.windowAnimations = android.R.style.Animation_Dialog;
            winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            winParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }
    }

    /**
     * Only selections tagged "PROFILE_DIALOG_TAG" are handled: the first label opens the gallery,
     * and the second removes the image.
     */
    @Subscribe
    public void onItemSelected(ItemsDialogFragmentView.ItemSelection event) {
        if (TextUtils.equals(event.tag, "PROFILE_DIALOG_TAG")) {
            if (menuItems[0].equals(event.item)) {
                pickImageFromGallery();
            } else if (menuItems[1].equals(event.item)) {
                // Removing the image marks it changed, lets confirm follow the last nickname
                // validity, sets the DELETE_IMAGE code with an empty URL, and shows the
                // placeholder picture in the circle.
                imageChanged = true;
                confirmButton.setEnabled(nicknameValid);
                updateImageOption(null,UPDATE_OPTION.DELETE_IMAGE.getCode());
                        Glide.with(getContext())
                        .load(R.drawable.gl_img_personal_profile_none)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(profileImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                if (isAttachedToWindow()) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(
                                                    getContext().getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    setDrawable(circularBitmapDrawable);
                                }
                            }
                        });
            }
        }
    }

    @Subscribe
    public void onActivityResult(RequestActivity.ActivityResultEvent event) {
        // Visibility is restored for any result event, including cancelled picks and other request
        // codes.
        if (SdkUtils2.shouldHideWhilePicking(getContext())) setVisibility(View.VISIBLE);
        if (event != null) {
            int requestCode = event.requestCode;
            int resultCode = event.resultCode;
            Intent data = event.data;
            // Only a successful result for the gallery request code goes on; the picked content
            // URI goes to preparation and cropping.
            if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    startImageCrop(data.getData());
                }
            }
        }
    }

    /**
     * Does nothing before the views exist. Clearing focus after hiding the keyboard keeps the
     * focus listener from leaving the field focused.
     */
    public void hideNicknameKeyboard() {
        if (nicknameEdit != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
            nicknameEdit.clearFocus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the inflated view after destruction stops the fragment from keeping its layout.
        contentView = null;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden first so it does not stay open after the dialog window closes.
        hideNicknameKeyboard();
        super.dismiss();
    }
}
