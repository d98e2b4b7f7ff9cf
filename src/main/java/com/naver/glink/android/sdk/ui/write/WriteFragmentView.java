/*
 * Runs a list-based screen for writing a new article or editing an existing one: a subject with a
 * board menu, one body text block, and rows of image or video thumbnails, plus cancel and save
 * buttons. onCreate reads the article and flags from the arguments, and onViewCreated wires the
 * buttons and calls prepareImages. prepareImages copies images locally and then calls
 * requestWriteArticle, which works through login, a cached board response and a write or modify
 * request until writeArticleResponse holds the menu list and the adapter exists. saveArticle is
 * re-entered from callbacks: it fetches an upload credential, uploads each attachment tracked in
 * pendingRequests, and only when nothing is left to upload sends the final save. Picker and
 * permission results come back as bus events handled by the Subscribe methods.
 */
package com.naver.glink.android.sdk.ui.write;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.util.GlideTargetFactory;
import com.naver.glink.android.sdk.util.MaxLengthInputFilter;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.UriFileUtils;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.api.requests.VideoUploadRequests;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.PlugListFragmentView;
import com.naver.glink.android.sdk.ui.parent.ProgressDialogHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestActivity;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestLauncher;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.articles.MenuLoader;
import com.naver.glink.android.sdk.ui.write.model.Attachment;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class WriteFragmentView extends PlugListFragmentView {
    /**
     * Largest video size in bytes: 200 * 1024 * 1024 = 209,715,200. onActivityResultEvent accepts
     * a picked video only when it is strictly smaller, so a file of exactly this size is rejected.
     */
    static final int MAX_MOVIE_SIZE = 200 * 1024 * 1024; // 200MB
    /**
     * Bundle keys written by newInstance and read back in onCreate; the three must stay distinct.
     */
    private static final String ARG_ARTICLE = "com.naver.glink.ARG_ARTICLE";
    private static final String ARG_SHORTCUT = "com.naver.glink.ARG_SHORTCUT";
    private static final String ARG_COLLAPSED = "com.naver.glink.ARG_COLLAPSED";
    /**
     * Request codes for the two pickers, matched in onActivityResultEvent.
     */
    private static final int REQUEST_PICK_IMAGE = 500;
    private static final int REQUEST_PICK_VIDEO = 501;
    /**
     * Request codes for the storage permission prompt, matched in onPermissionResultEvent so the
     * right picker is reopened once permission is granted.
     */
    private static final int REQUEST_PERMISSION_IMAGE = 502;
    private static final int REQUEST_PERMISSION_VIDEO = 503;
    /**
     * Article being edited, taken from the arguments. Most methods dereference it without a null
     * check, so newInstance needs a non-null article.
     */
    private WritingArticle article;
    /**
     * Chooses how leaveWriting exits: finish the host when true, pop the tab child when false. It
     * is cleared before jumping to the profile tab so that exit pops instead of finishing.
     */
    private boolean fromShortcut;
    /**
     * When true, leaveWriting also closes the main fragment after popping the tab child.
     */
    private boolean collapsed;

    /**
     * Most recently bound subject and body editors from the adapter, used to hide the keyboard on
     * scroll or config change. Both are null until the adapter first binds those rows.
     */
    private EditText subjectEdit;
    private EditText contentEdit;
    private WriteAdapter listAdapter;

    /**
     * Stays null until the write or modify request succeeds. Until then the picker buttons ignore
     * taps, the menu button reloads instead of opening, and the header shows the default menu
     * label.
     */
    private Responses.WriteArticleResponse writeArticleResponse;
    /**
     * Upload credential. While null, uploadAttachments requests one instead of uploading.
     * handleRequestError resets it to null, so a retry always fetches a fresh one.
     */
    private Responses.AttachAuthResponse attachAuthResponse;
    /**
     * Attachments whose file path could not be resolved. saveArticle removes them from each upload
     * list so it does not keep retrying them, and they stay excluded for the life of this view.
     */
    private List<Attachment> failedAttachments = new ArrayList<>();
    /**
     * Upload requests still in flight in the current round. It is non-null only during a round and
     * set back to null when the last upload succeeds or when cancelUploads runs.
     */
    private List<Request<? extends Response>> pendingRequests;
    /**
     * Set when a picker is launched and cleared by any activity result, so repeated taps cannot
     * open a second picker.
     */
    private boolean pickingAttachment;
    /**
     * Stops confirmCancel from stacking a second confirm dialog while one is open; the dialog's
     * dismiss callback clears it.
     */
    private boolean confirmingCancel;
    /**
     * Set when an exit is requested before the view has started; onStart then performs the exit
     * without asking.
     */
    private boolean exitPending;
    /**
     * Set on a successful save. onStart replays onSaveSucceeded while it is non-null, so a success
     * that lands while the view is stopped still takes effect.
     */
    private Responses.SaveArticleResponse saveArticleResponse;

    public WriteFragmentView(Context context) {
        super(context);
    }

    /**
     * Inflates or reuses the row holding the cancel and save buttons. It is used for the fixed
     * portrait bar, called with a null parent, and as the first list row in landscape. Listeners
     * are reattached on every bind, so a reused view keeps working.
     */
    private View createNavigationView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_write_navigation, parent, false);
        }
        // Horizontal padding is 11dp. Top padding comes from the orientation-aware helper, given
        // 24dp and 18dp.
        convertView.setPadding(
                DimenUtils.dpToPx(11.0F),
                DimenUtils.dpToPxByOrientation(24.0F, 18.0F),
                DimenUtils.dpToPx(11.0F),
                0);
        // Cancel goes through the confirmation path; an empty article leaves at once.
        convertView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWrite(true);
            }
        });
        // The save button is themed. Its click starts the whole save pipeline, which may take
        // several re-entries of saveArticle.
        View saveButton = convertView.findViewById(R.id.save);
        SdkUtils2.theme().applyTo(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveArticle();
            }
        });
        return convertView;
    }

    /**
     * Packs the article and both flags into a Bundle on a new view built with the given context;
     * onCreate unpacks them.
     */
    public static WriteFragmentView newInstance(Context context, WritingArticle article, boolean fromShortcut, boolean collapsed) {
        WriteFragmentView fragment = new WriteFragmentView(context);
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_ARTICLE, article);
        arguments.putBoolean(ARG_SHORTCUT, fromShortcut);
        arguments.putBoolean(ARG_COLLAPSED, collapsed);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shared failure path for attachment uploads. A transport error (non-null VolleyError) offers
     * a retry that reruns saveArticle. Otherwise it shows the server's message, so response must
     * be non-null when error is null. In either case it then clears the credential, cancels
     * remaining uploads, clears the video uploader and dismisses progress, so a retry starts a
     * full fresh round.
     */
    private void handleRequestError(Response response, VolleyError error) {
        if (error != null) {
            AlertDialogFragmentView.showConfirmWithButtons(
                    getContext(),
                    getContext().getString(R.string.article_save_fail_message),
                    getContext().getString(R.string.retry),
                    getContext().getString(R.string.cancel),
                    new AlertDialogFragmentView.ConfirmListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            saveArticle();
                        }
                    });
        } else if (response.getError() != null) {
            String message = response.getError().errorMessage;
            // This exact server text is swapped for the localized image-upload failure message;
            // any other server message is shown as is.
            if (TextUtils.equals(message, "illegal type of image file.")) {
                message = getContext().getString(R.string.image_upload_fail_message);
            }
            AlertDialogFragmentView.showMessage(getContext(), message);
        }
        // Dropping the credential makes the next saveArticle request a new one before uploading.
        attachAuthResponse = null;
        cancelUploads();
        if (SdkUtils2.isVideoUploaderEnabled()) {
            VideoUploader.clear();
        }
        ProgressDialogHelper.dismiss();
    }

    /**
     * Posts a SaveArticleModel on the event bus, clears the cached attachment copies, shows a
     * toast, dismisses progress and leaves the screen. It is called from the save callback and
     * again from onStart while saveArticleResponse is set.
     */
    private void onSaveSucceeded(Responses.SaveArticleResponse saveResponse) {
        postEvent(new SaveArticleModel(saveResponse));
        AttachmentFiles.clearCache(getContext());
        Toast.makeText(
                getContext(), R.string.article_save_complete_message, Toast.LENGTH_SHORT).show();
        ProgressDialogHelper.dismiss();
        leaveWriting();
    }

    /**
     * Receives the outcome of every attachment upload. Success means no VolleyError and no error
     * in the response. A success records the response on the attachment and advances progress. Any
     * failure goes to handleRequestError, which ends the round.
     */
    private void onAttachmentResult(Attachment attachment, Request<? extends Response> request,
                                    Response response, VolleyError error) {
        boolean success = error == null && response.getError() == null;
        if (success) {
            attachment.setUploadResponse(response);
            // Contents size minus one is the number of attachment entries, since entry 0 is the
            // body text. With the text plus 4 attachments the size is 5, so each upload adds 100 /
            // 4 = 25. With 3 attachments each adds 33, so the bar ends at 99. Videos sent through
            // VideoUploader are skipped here because its onProgress callback advances the bar.
            if (article != null && article.getContents().size() - 1 > 0
                    && (!SdkUtils2.isVideoUploaderEnabled() || !(attachment instanceof VideoAttachment))) {
                ProgressDialogHelper.incrementProgress(100 / (article.getContents().size() - 1));
            }
            // When the last tracked request finishes, the list is nulled and saveArticle is
            // re-entered for the next stage. If cancelUploads already nulled the list, a late
            // success does not restart the save.
            if (pendingRequests != null) {
                pendingRequests.remove(request);
                if (pendingRequests.isEmpty()) {
                    pendingRequests = null;
                    saveArticle();
                }
            }
        } else {
            // Any failed upload aborts the whole round, including requests still in flight.
            handleRequestError(response, error);
        }
    }

    /**
     * Two-phase upload. Without a credential it only requests one, and that callback re-enters
     * saveArticle, which calls back here. With a credential it starts one request per attachment,
     * tracks each in pendingRequests, and ends the round through onAttachmentResult.
     */
    private void uploadAttachments(List<Attachment> attachments) {
        if (attachAuthResponse != null) {
            // A fresh tracking list for each round; the video uploader's old queue is cleared
            // before new videos are queued.
            pendingRequests = new ArrayList<>();
            if (SdkUtils2.isVideoUploaderEnabled()) {
                VideoUploader.clear();
            }
            for (final Attachment attachment : attachments) {
                if (attachment instanceof ImageAttachment) {
                    final ImageAttachment imageAttachment = (ImageAttachment) attachment;
                    // A path that cannot be resolved marks the attachment as failed and queues no
                    // request for it, so it is left out of the save.
                    String imagePath = UriFileUtils.getPath(getContext(), imageAttachment.uri);
                    if (TextUtils.isEmpty(imagePath)) {
                        failedAttachments.add(attachment);
                    } else {
                        File file = new File(imagePath);
                        // The API mode picks the request builders: Requests when isCafeApi is
                        // true, GRequests otherwise.
                        if (SdkUtils2.isCafeApi()) {
                            // Held in a final local so the listener can pass the same object to
                            // onAttachmentResult, which removes it from pendingRequests by
                            // identity.
                            @SuppressWarnings("UnnecessaryLocalVariable")
                            final Request request = Requests.attachImageRequest(attachAuthResponse, file);
                            request.execute(getContext(), new RequestListener<Responses.AttachImageResponse>() {
                                @Override
                                public void onSuccess(Responses.AttachImageResponse response) {
                                    handleSuccess(response);
                                }

                                @Override
                                public void onFailure(Responses.AttachImageResponse response, VolleyError e) {
                                    handleError(response, e);
                                }

                                void handleSuccess(Responses.AttachImageResponse response) {
                                    onAttachmentResult(imageAttachment, request, response, null);
                                }

                                void handleError(Responses.AttachImageResponse response, VolleyError error) {
                                    onAttachmentResult(imageAttachment, request, response, error);
                                }
                            });
                            pendingRequests.add(request);
                        } else {
                            @SuppressWarnings("UnnecessaryLocalVariable")
                            final Request request = GRequests.attachImageRequest(attachAuthResponse, file);
                            request.execute(getContext(), new RequestListener<GResponses.AttachImageResponse>() {
                                @Override
                                public void onSuccess(GResponses.AttachImageResponse response) {
                                    handleSuccess(response);
                                }

                                @SuppressWarnings("unchecked")
                                @Override
                                public void onFailure(GResponses.AttachImageResponse response, VolleyError e) {
                                    handleError(response, e);
                                }

                                void handleSuccess(GResponses.AttachImageResponse response) {
                                    onAttachmentResult(imageAttachment, request, response, null);
                                }

                                void handleError(GResponses.AttachImageResponse response, VolleyError error) {
                                    onAttachmentResult(imageAttachment, request, response, error);
                                }
                            });
                            pendingRequests.add(request);
                        }
                    }
                } else if (attachment instanceof VideoAttachment) {
                    // Videos follow the same path resolution and failure marking as images.
                    final VideoAttachment videoAttachment = (VideoAttachment) attachment;
                    final String moviePath = UriFileUtils.getPath(getContext(), videoAttachment.uri);
                    if (TextUtils.isEmpty(moviePath)) {
                        failedAttachments.add(attachment);
                    } else {
                        File file = new File(moviePath);
                        // In that API mode the whole movie is sent in one request built from the
                        // credential.
                        if (SdkUtils2.isCafeApi()) {
                            @SuppressWarnings("UnnecessaryLocalVariable")
                            final Request request = Requests.attachMovieRequest(attachAuthResponse, file);
                            request.execute(getContext(), new RequestListener<Responses.AttachMovieResponse>() {
                                @Override
                                public void onSuccess(Responses.AttachMovieResponse response) {
                                    handleSuccess(response);
                                }

                                @Override
                                public void onFailure(Responses.AttachMovieResponse response, VolleyError e) {
                                    handleError(response, e);
                                }

                                void handleSuccess(Responses.AttachMovieResponse response) {
                                    onAttachmentResult(videoAttachment, request, response, null);
                                }

                                void handleError(Responses.AttachMovieResponse response, VolleyError error) {
                                    onAttachmentResult(videoAttachment, request, response, error);
                                }
                            });
                            pendingRequests.add(request);
                        } else {
                            // Otherwise the shared VideoUploader first requests an upload key. The
                            // key callback starts the upload, and completion arrives through the
                            // listener set below rather than through this request's callback.
                            final VideoUploader uploader = VideoUploader.getInstance();
                            @SuppressWarnings("UnnecessaryLocalVariable")
                            final Request request = uploader.requestUploadKey(getContext(), file, new RequestListener<VideoUploadRequests.UploadKeyResponse>() {
                                @Override
                                public void onSuccess(VideoUploadRequests.UploadKeyResponse response) {
                                    handleSuccess(response);
                                }

                                @Override
                                public void onFailure(VideoUploadRequests.UploadKeyResponse response, VolleyError e) {
                                    handleError(response, e);
                                }

                                // After the default handling, the key starts the actual upload.
                                // The attachment is not finished yet; it stays tracked until
                                // onUploadSucceeded fires.
                                void handleSuccess(VideoUploadRequests.UploadKeyResponse response) {
                                    super.onSuccess(response);
                                    uploader.upload(getContext(), response.key);
                                }

                                // A key failure is reported without a request object, which the
                                // failure branch of onAttachmentResult does not use.
                                void handleError(VideoUploadRequests.UploadKeyResponse response, VolleyError error) {
                                    onAttachmentResult(videoAttachment, null, response, error);
                                }
                            });
                            // When no key request is created, the round fails at once with a bare
                            // VolleyError, which shows the retry dialog. The return skips the
                            // remaining attachments, the uploader start and the empty check.
                            if (request != null) {
                                uploader.setListener(new VideoUploader.VideoUploadListener() {
                                    @Override
                                    public void onProgress(int progress, int max) {
                                        // Each tick adds 100 / size / max in integer steps. With 2
                                        // attachments and max 10, each tick adds 50 / 10 = 5, so
                                        // max ticks add about 50.
                                        if (article != null) {
                                            int size = article.getContents().size() - 1;
                                            if (size > 0) {
                                                ProgressDialogHelper.incrementProgress(100 / size / max);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onUploadSucceeded(Response response, Request uploadRequest) {
                                        onAttachmentResult(videoAttachment, request, response, null);
                                    }

                                    @Override
                                    public void onUploadFailed(Response response, VolleyError error, Request uploadRequest) {
                                        onAttachmentResult(videoAttachment, request, response, error);
                                    }
                                });
                                pendingRequests.add(request);
                            } else {
                                onAttachmentResult(videoAttachment, null, null, new VolleyError());
                                return;
                            }
                        }
                    }
                }
            }
            // Video uploads start only after every attachment has been queued.
            if (SdkUtils2.isVideoUploaderEnabled()) {
                VideoUploader.start(getContext());
            }
            // When nothing was queued, for example because every path failed to resolve, the save
            // goes on directly with the failed attachments excluded.
            if (pendingRequests.isEmpty()) {
                pendingRequests = null;
                saveArticle();
            }
        } else {
            // The credential request depends on the API mode; both callers expect the same
            // response type.
            Request<Responses.AttachAuthResponse> authRequest = SdkUtils2.isCafeApi() ? Requests.attachAuthRequest() : GRequests.photoKeyRequest();
            authRequest.execute(getContext(),
                    new RequestListener<Responses.AttachAuthResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachAuthResponse response) {
                            handleSuccess(response);
                        }

                        @Override
                        public void onFailure(Responses.AttachAuthResponse response, VolleyError e) {
                            handleError(response, e);
                        }

                        // After storing the credential, saveArticle validates again and this time
                        // reaches the upload branch.
                        void handleSuccess(Responses.AttachAuthResponse authResponse) {
                            attachAuthResponse = authResponse;
                            saveArticle();
                        }

                        // A credential failure only dismisses progress. No message is shown and
                        // the credential stays null, so the next save tries again.
                        void handleError(Responses.AttachAuthResponse authResponse, VolleyError error) {
                            ProgressDialogHelper.dismiss();
                        }
                    });
        }
    }

    /**
     * Deferred when the view has not started: exitPending makes onStart call exitWrite(false),
     * which skips the confirmation even if one was asked for.
     */
    private void exitWrite(boolean confirm) {
        if (!isStarted()) {
            exitPending = true;
            return;
        }
        if (confirm) {
            confirmCancel(new Runnable() {
                @Override
                public void run() {
                    leaveWriting();
                }
            });
        } else {
            leaveWriting();
        }
    }

    /**
     * Hides the keyboard first. An empty article leaves at once without running the runnable.
     * Otherwise at most one confirm dialog is shown, the positive button runs the runnable, and
     * any dismissal clears the guard flag.
     */
    private void confirmCancel(final Runnable showRunnable) {
        hideKeyboard();
        if (article.isEmpty()) {
            leaveWriting();
        } else if (!confirmingCancel) {
            confirmingCancel = true;
            AlertDialogFragmentView.showConfirm(
                    getContext(),
                    getContext().getString(R.string.cancel_article_write_confirm_message),
                    new AlertDialogFragmentView.ConfirmListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            if (showRunnable != null) {
                                showRunnable.run();
                            }
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            super.onDismiss(dialog);
                            confirmingCancel = false;
                        }
                    });
        }
    }

    /**
     * Staged loader that calls itself again after each async stage. First it logs in through
     * LoginListener, which resumes here. Next it loads the cached board response, then requests
     * the write or modify data with a progress dialog. Once writeArticleResponse is set it does
     * nothing, so repeat calls are harmless.
     */
    private void requestWriteArticle() {
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType()
                    .builder(getContext(), new LoginListener(this))
                    .setMessage(
                            SdkUtils2.isCafeApi() ? getContext().getString(R.string.require_login_message) : getContext().getString(R.string.need_login),
                            new AlertDialogFragmentView.ConfirmListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any button other than positive abandons writing without
                                    // confirmation.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        exitWrite(false);
                                    }
                                }
                            })
                    .execute();
        } else if (CacheRequests.getCafeResponse() == null) {
            CacheRequests.loadCafeResponse(getContext(), new RequestListener<Responses.CafeResponse>() {
                @Override
                public void onSuccess(Responses.CafeResponse response) {
                    handleSuccess(response);
                }

                @Override
                public void onFailure(Responses.CafeResponse response, VolleyError e) {
                    handleError(response, e);
                }

                void handleSuccess(Responses.CafeResponse cafeResponse) {
                    requestWriteArticle();
                }

                void handleError(Responses.CafeResponse cafeResponse, VolleyError volleyError) {
                    exitWrite(false);
                    Response.showErrorToast(getContext(), cafeResponse);
                }
            });
        } else if (writeArticleResponse == null) {
            Request<Responses.WriteArticleResponse> request;
            // isNew chooses between a new-article request and a modify request for the existing
            // article id.
            if (article.isNew()) {
                request = Requests.writeArticleRequest();
            } else {
                request = Requests.modifyArticleRequest(article.getArticleId());
            }
            request.showProgress(true).execute(getContext(),
                    new RequestListener<Responses.WriteArticleResponse>() {
                        @Override
                        public void onSuccess(Responses.WriteArticleResponse response) {
                            handleSuccess(response);
                        }

                        @Override
                        public void onFailure(Responses.WriteArticleResponse response, VolleyError e) {
                            handleError(response, e);
                        }

                        // The list is refreshed here; the adapter is created on the first call.
                        @Override
                        public void onFinally(Responses.WriteArticleResponse writeArticleResponse, VolleyError error) {
                            refreshList(writeArticleResponse, error);
                        }

                        void handleSuccess(Responses.WriteArticleResponse response) {
                            // A preset menu id missing from the returned menus is reset to -1,
                            // which means no menu, and a permission warning is shown. isMenuValid
                            // treats -1 as valid, so an unset menu never warns.
                            if (!isMenuValid(response, article.getMenuId())) {
                                article.setMenuId(-1);
                                AlertDialogFragmentView.showMessage(getContext(), getContext().getString(R.string.write_permission_error));
                            }

                            // The response is stored before the article applies it; both the
                            // adapter and the picker buttons read this field.
                            writeArticleResponse = response;
                            article.applyWriteResponse(writeArticleResponse);
                        }

                        // A join-required error offers to leave for the profile tab, and any other
                        // server error shows its message and then leaves. Without a server error
                        // only the network message is shown and the screen stays open with no data
                        // loaded.
                        void handleError(Responses.WriteArticleResponse writeArticleResponse, VolleyError error) {
                            if (writeArticleResponse != null && writeArticleResponse.getError() != null) {
                                if (writeArticleResponse.getError().isNeedJoinError()) { //강제 가입이 필요한 경우.
                                    AlertDialogFragmentView.showConfirm(
                                            getContext(), writeArticleResponse.getError().errorMessage, new AlertDialogFragmentView.ConfirmListener() {
                                                @Override
                                                public void onPositive(DialogInterface dialog, int which) {
                                                    // Clearing the flag makes leaveWriting pop the tab
                                                    // child instead of finishing the host, so the
                                                    // profile tab can be selected afterwards.
                                                    fromShortcut = false;
                                                    leaveWriting();
                                                    TabsHelper.selectTab(Tab.Type.PROFILE);
                                                }

                                                @Override
                                                public void onNegative(DialogInterface dialog, int which) {
                                                    leaveWriting();
                                                }
                                            });
                                } else {
                                    AlertDialogFragmentView.showAlert(
                                            getContext(),
                                            writeArticleResponse.getError().errorMessage,
                                            new AlertDialogFragmentView.ConfirmListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    leaveWriting();
                                                }
                                            });
                                }
                            } else {
                                AlertDialogFragmentView.showMessage(getContext(), getString(R.string.internet_not_connected_error));
                            }
                        }

                        boolean isMenuValid(Responses.WriteArticleResponse response, int menuId) {
                            return menuId == -1 || response.getMenu(menuId) != null;
                        }

                        // Builds the adapter once and attaches it to the list; later calls only
                        // notify it.
                        public void refreshList(Responses.WriteArticleResponse writeArticleResponse, VolleyError volleyError) {
                            if (getListAdapter() == null) {
                                listAdapter = new WriteAdapter();
                                setListAdapter(listAdapter);
                            }
                            listAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * Copies each not-yet-uploaded image to a local file asynchronously, counting the copies still
     * pending. The callback after the last copy calls requestWriteArticle. When no image needs
     * copying it is called directly at the end. A callback arriving after the context is gone does
     * nothing.
     */
    private void prepareImages() {
        final List<ImageAttachment> pendingImages = new ArrayList<>();
        for (final ImageAttachment attachment : article.getImageAttachments()) {
            if (attachment.uploadResult == null) {
                pendingImages.add(attachment);
                AttachmentFiles.copyImage(
                        getContext(),
                        attachment.uri,
                        new AttachmentFiles.ImageSelectCallback() {
                            @Override
                            public void onImageReady(Uri result) {
                                if (getContext() != null) {
                                    File imageDir = AttachmentFiles.getImageDir(getContext());
                                    // Only a result inside the attachment image directory replaces
                                    // the original; otherwise the original uri is kept and the
                                    // article still loads.
                                    if (result != null && result.getPath().contains(imageDir.getPath())) {
                                        ImageAttachment imageAttachment = new ImageAttachment(result);
                                        article.replaceAttachment(attachment, imageAttachment);
                                    }
                                    pendingImages.remove(attachment);
                                    if (pendingImages.isEmpty()) {
                                        requestWriteArticle();
                                    }
                                }
                            }
                        });
            }
        }
        if (pendingImages.isEmpty()) {
            requestWriteArticle();
        }
    }

    /**
     * Before the menus are loaded a tap only retries loading, so the user must tap again. After a
     * choice the menu id is stored and the list refreshed so the header shows its name.
     */
    private void showMenuPicker() {
        if (writeArticleResponse == null) {
            requestWriteArticle();
        } else {
            MenuLoader.showMenuDialog(
                    getContext(),
                    writeArticleResponse.menus,
                    article.getMenuId(),
                    new MenuLoader.MenuLoadedListener() {
                        @Override
                        public void onMenuSelected(Menu menu) {
                            if (writeArticleResponse != null) {
                                article.setMenuId(menu.getMenuId());
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Entry point of the save pipeline, re-entered from the credential and upload callbacks. Each
     * pass validates and checks the network, then either uploads the remaining attachments or
     * sends the final save. A non-empty validation message is shown as a toast and stops the save.
     */
    private void saveArticle() {
        hideKeyboard();
        String validationMessage = article.validate();
        if (!TextUtils.isEmpty(validationMessage)) {
            Toast.makeText(getContext(), validationMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isConnected(getContext())) {
            AlertDialogFragmentView.showMessage(getContext(), getContext().getString(R.string.internet_not_connected_error));
            return;
        }
        // Shown only once across re-entries so accumulated progress is kept. The bar is
        // determinate only when contents has more than one entry, that is, when media is attached.
        if (!ProgressDialogHelper.isShowing()) {
            ProgressDialogHelper.show(
                    getContext(),
                    getContext().getString(R.string.article_save_progress_message),
                    !(article.getContents().size() == 1)); // 미디어 파일이 존재하지 않는 경우 진행률을 표시할 수 없음
        }
        // Failed attachments are removed so an unresolved file does not start another upload
        // round; an empty remainder goes straight to the final save.
        List<Attachment> attachments = article.getUnuploadedAttachments();
        attachments.removeAll(failedAttachments);
        if (attachments.size() > 0) {
            uploadAttachments(attachments);
        } else {
            // The final save always uses the Requests builder, whatever the API mode.
            Requests.saveArticleRequest(article).execute(getContext(), new RequestListener<Responses.SaveArticleResponse>() {
                @Override
                public void onSuccess(Responses.SaveArticleResponse response) {
                    handleSuccess(response);
                }

                @Override
                public void onFailure(Responses.SaveArticleResponse response, VolleyError e) {
                    handleError(response, e);
                }

                @Override
                public void onFinally(Responses.SaveArticleResponse response, VolleyError error) {
                    dismissProgress(response, error);
                }

                // The response is stored before onSaveSucceeded so onStart can replay it. New
                // articles also log the board id and the image and video counts.
                void handleSuccess(Responses.SaveArticleResponse saveResponse) {
                    saveArticleResponse = saveResponse;

                    onSaveSucceeded(saveResponse);
                    if (article.isNew()) {
                        int imageCount = article.getImageAttachments().size();
                        int movieCount = article.getVideoAttachments().size();
                        AnalyticsLogger.logArticleWritten(
                                saveResponse.menuId,
                                imageCount,
                                movieCount
                        );
                    }
                }

                // Only a response carrying an error message shows a dialog; other failures just
                // end with progress dismissed in onFinally.
                void handleError(Responses.SaveArticleResponse response, VolleyError error) {
                    if (response != null && response.hasErrorMessage()) {
                        AlertDialogFragmentView.showMessage(getContext(), Response.getErrorMessage(getContext(), response));
                    }
                }

                void dismissProgress(Responses.SaveArticleResponse response, VolleyError error) {
                    ProgressDialogHelper.dismiss();
                }

            });
        }
    }

    /**
     * Cancels each tracked request and nulls the list, so later success callbacks find no list and
     * do not restart the save.
     */
    private void cancelUploads() {
        if (pendingRequests != null) {
            for (Request<? extends Response> request : pendingRequests) {
                request.cancel();
            }
            pendingRequests = null;
        }
    }

    /**
     * Ignored while a picker is open. Without storage permission it requests it and returns, and
     * the permission event calls this again when granted. Otherwise it launches a system image
     * picker if something can handle it, setting the guard first; the result arrives as an
     * ActivityResultEvent.
     */
    private void pickImage() {
        if (!pickingAttachment) {
            // check permission
            if (!PermissionHelper.hasPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                PermissionHelper.requestPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_storage), REQUEST_PERMISSION_IMAGE);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (BrowserLauncher.canResolve(getContext(), intent)) {
                pickingAttachment = true;
                RequestLauncher.launch(getContext(), intent, REQUEST_PICK_IMAGE);
            } else {
                AlertDialogFragmentView.showMessage(getContext(), getContext().getString(R.string.attachment_add_fail_message));
            }
        }
    }

    /**
     * Same flow as pickImage, for videos with their own request codes.
     */
    private void pickVideo() {
        if (!pickingAttachment) {
            // check permission
            if (!PermissionHelper.hasPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                PermissionHelper.requestPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_storage), REQUEST_PERMISSION_VIDEO);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");
            // The standard local-only extra asks the picker for content already on the device.
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            if (BrowserLauncher.canResolve(getContext(), intent)) {
                pickingAttachment = true;
                RequestLauncher.launch(getContext(), intent, REQUEST_PICK_VIDEO);
            } else {
                AlertDialogFragmentView.showMessage(getContext(), getContext().getString(R.string.attachment_add_fail_message));
            }
        }
    }

    /**
     * Finishes the host when opened from a shortcut. Otherwise it pops the tab child and, when the
     * screen was opened collapsed, also closes the main fragment.
     */
    private void leaveWriting() {
        if (fromShortcut) {
            SdkUtils2.finish(getContext());
        } else {
            TabsHelper.popTopChild();
            if (collapsed) {
                MainFragmentHelper.closeMainFragment();
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent, so no layout params are taken from a container.
        return inflater.inflate(R.layout.fragment_write, null, false);
    }

    /**
     * Runs a deferred exit if one is pending. Otherwise, when attached, it refreshes the list
     * after 300 ms, replays a stored save success and refreshes the channel name.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (exitPending) {
            exitWrite(false);
        } else {
            if (isAttachedToWindow()) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }, 300);
            }
            if (saveArticleResponse != null) {
                onSaveSucceeded(saveArticleResponse);
            }
            MainFragmentHelper.refreshChannelName();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            article = getArguments().getParcelable(ARG_ARTICLE);
            if (article != null) {
                // Column count is 4 in landscape and 2 in portrait. It sets how many slots each
                // attachment row shows and the row height.
                article.setColumnCount(SdkUtils2.isLandscape() ? 4 : 2);
            }
            fromShortcut = getArguments().getBoolean(ARG_SHORTCUT);
            collapsed = getArguments().getBoolean(ARG_COLLAPSED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored state finishes the host instead of rebuilding the screen.
        if (savedInstanceState != null) {
            SdkUtils2.finish(getContext());
        } else {
            // Portrait binds the fixed navigation bar. Landscape hides it because the adapter adds
            // a navigation row at position 0.
            if (!SdkUtils2.isLandscape()) {
                createNavigationView(view.findViewById(R.id.navigation_for_portrait), null);
            } else {
                view.findViewById(R.id.navigation_for_portrait).setVisibility(View.GONE);
            }

            final View imgPhotoBtn = view.findViewById(R.id.pick_image);
            SdkUtils2.theme().applyDrawable(imgPhotoBtn, R.drawable.gl_btn_flpic);
            imgPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both picker buttons ignore taps until the write data has loaded.
                    if (writeArticleResponse != null) {
                        pickImage();
                    }
                }
            });
            final View videoPhotoBtn = view.findViewById(R.id.pick_movie);
            SdkUtils2.theme().applyDrawable(videoPhotoBtn, R.drawable.gl_btn_flmov);
            videoPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (writeArticleResponse != null) {
                        pickVideo();
                    }
                }
            });

            getListView().setFocusable(false);
            // hide the keyboard once the focused field scrolls out of view
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Positions shift by one in landscape because of the navigation row: the
                    // subject sits at 1 and the body at 2, versus 0 and 1 in portrait. When the
                    // first visible position passes a focused editor's row, that editor has
                    // scrolled off the top and its keyboard is hidden.
                    if (subjectEdit != null && firstVisibleItem > (SdkUtils2.isLandscape() ? 1 : 0) && subjectEdit.isFocused()) {
                        hideKeyboard(subjectEdit);
                    }
                    if (contentEdit != null && firstVisibleItem > (SdkUtils2.isLandscape() ? 2 : 1) && contentEdit.isFocused()) {
                        hideKeyboard(contentEdit);
                    }
                }
            });
            // Starts the load chain: image copies first, then requestWriteArticle.
            prepareImages();
            if (SdkUtils2.isVideoUploaderEnabled()) {
                VideoUploader.init(getContext());
            }
        }
    }

    @Subscribe
    public void onConfigChanged(SdkUtils2.ConfigChangedEvent e) {
        // Hides the keyboard for both editors on any configuration change event.
        hideKeyboard(subjectEdit);
        hideKeyboard(contentEdit);
    }

    @Subscribe
    public void onActivityResultEvent(RequestActivity.ActivityResultEvent e) {
        // Cleared for every result, including cancellation, so the pickers can be opened again.
        pickingAttachment = false;
        if (e != null) {
            int requestCode = e.requestCode;
            int resultCode = e.resultCode;
            final Intent data = e.data;
            // Only successful results add attachments; the request code picks the handling.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_PICK_IMAGE: {
                        Uri imageUri = data.getData();
                        // The picked image is first copied locally. A null copy result adds
                        // nothing and shows nothing.
                        AttachmentFiles.copyImage(
                                getContext(),
                                imageUri,
                                new AttachmentFiles.ImageSelectCallback() {
                                    @Override
                                    public void onImageReady(Uri result) {
                                        if (result == null) {
                                            return;
                                        }
                                        article.addAttachment(new ImageAttachment(result));
                                        listAdapter.notifyDataSetChanged();
                                        // Jumping to the last row shows the new attachment right
                                        // away.
                                        getListView().setSelection(getListView().getCount() - 1); // 추가된 첨부물을 바로 확인할 수 있도록
                                    }
                                });
                        break;
                    }
                    case REQUEST_PICK_VIDEO: {
                        Uri videoUri = data.getData();
                        // Checked against MAX_MOVIE_SIZE with a strict less-than; larger videos
                        // are never added.
                        if (UriFileUtils.getSize(getContext(), videoUri) < MAX_MOVIE_SIZE) {
                            article.addAttachment(new VideoAttachment(videoUri));
                            listAdapter.notifyDataSetChanged();
                            getListView().setSelection(getListView().getCount() - 1); // 추가된 첨부물을 바로 확인할 수 있도록
                        } else {
                            // The size warning waits until the view is attached before showing the
                            // dialog.
                            runWhenAttached(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogFragmentView.showMessage(getContext(), getContext().getString(R.string.movie_over_limit_size_message));
                                }
                            });
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * A granted permission reopens the picker that asked for it; a denial only shows a toast
     * pointing to settings.
     */
    @Subscribe
    public void onPermissionResultEvent(RequestActivity.PermissionResultEvent e) {
        if (e != null) {
            int requestCode = e.requestCode;
            int[] grantResults = e.grantResults;
            switch (requestCode) {
                case REQUEST_PERMISSION_IMAGE: {
                    if (PermissionHelper.isGranted(grantResults)) {
                        pickImage();
                    } else {
                        Toast.makeText(getContext(), R.string.image_permission_setting_message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case REQUEST_PERMISSION_VIDEO: {
                    if (PermissionHelper.isGranted(grantResults)) {
                        pickVideo();
                    } else {
                        Toast.makeText(getContext(), R.string.movie_permission_setting_message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The back key follows the same confirmed cancel path as the cancel button.
     */
    public void onBackPressed() {
        exitWrite(true);
    }

    public WritingArticle getArticle() {
        return article;
    }

    /**
     * Holds the view weakly so a pending login does not keep it alive. The result is ignored once
     * the view is collected or detached. Success resumes requestWriteArticle, and failure leaves
     * without confirmation.
     */
    private static class LoginListener implements Glink.OnLoggedInListener {

        private final WeakReference<WriteFragmentView> viewRef;

        LoginListener(WriteFragmentView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onLoggedIn(boolean success) {
            WriteFragmentView view = viewRef.get();
            if (view != null && view.isAttachedToWindow()) {
                if (success) {
                    view.requestWriteArticle();
                } else {
                    view.exitWrite(false);
                }
            }
        }
    }

    /**
     * Lays out the list rows: an optional landscape navigation row, a header with the menu button
     * and subject, one body text row, and then attachment rows. Each attachment row shows up to
     * the article's column count of attachments in four fixed slots.
     */
    private class WriteAdapter extends BaseAdapter {
        /**
         * Enforced on the subject editor through MaxLengthInputFilter.
         */
        static final int MAX_SUBJECT_LENGTH = 200;
        final static int TYPE_NAVIGATION = 0;
        final static int TYPE_HEADER = 1;
        final static int TYPE_TEXT = 2;
        final static int TYPE_ATTACHMENTS = 3;

        /**
         * Row types for the fixed leading positions. The last entry, TYPE_ATTACHMENTS, is repeated
         * for every later position.
         */
        final List<Integer> viewTypes;
        /**
         * Four slots per attachment row, matching the largest column count.
         */
        final List<AttachmentSlot> attachmentSlots;

        WriteAdapter() {
            // set viewTypes
            List<Integer> viewTypeList = new ArrayList<>();
            if (SdkUtils2.isLandscape()) {
                viewTypeList.add(TYPE_NAVIGATION);
            }
            viewTypeList.add(TYPE_HEADER);
            viewTypeList.add(TYPE_TEXT);
            viewTypeList.add(TYPE_ATTACHMENTS);
            viewTypes = Collections.unmodifiableList(viewTypeList);

            // set attachmentSlots
            attachmentSlots = Arrays.asList(
                    new AttachmentSlot(R.id.attachment1, R.id.thumbnail1, R.id.delete_attachment1, R.id.video_icon1, R.id.video_gradient1),
                    new AttachmentSlot(R.id.attachment2, R.id.thumbnail2, R.id.delete_attachment2, R.id.video_icon2, R.id.video_gradient2),
                    new AttachmentSlot(R.id.attachment3, R.id.thumbnail3, R.id.delete_attachment3, R.id.video_icon3, R.id.video_gradient3),
                    new AttachmentSlot(R.id.attachment4, R.id.thumbnail4, R.id.delete_attachment4, R.id.video_icon4, R.id.video_gradient4)
            );
        }

        /**
         * The menu label falls back to the default text while data is missing or the menu id is
         * not among the menus, including -1. The text filter and watcher are added only to newly
         * inflated views, so reuse does not stack them. The click listener is replaced on every
         * bind.
         */
        private View createHeaderView(View convertView, ViewGroup parent) {
            boolean newView = false;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_write_header, parent, false);
                newView = true;
            }

            // MenuPicker
            final TextView menusButton = (TextView) convertView.findViewById(R.id.menus_button);
            Menu menu;
            if (writeArticleResponse == null) {
                menu = null;
            } else {
                menu = writeArticleResponse.getMenu(article.getMenuId());
            }
            if (menu == null) {
                menusButton.setText(getContext().getString(R.string.select_menu_button));
            } else {
                menusButton.setText(menu.getMenuName());
            }
            menusButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    showMenuPicker();
                }
            });

            // Subject view
            subjectEdit = (EditText) convertView.findViewById(R.id.subject);
            subjectEdit.setText(article.getSubject());
            if (newView) {
                subjectEdit.setFilters(new InputFilter[]{new MaxLengthInputFilter(MAX_SUBJECT_LENGTH)});
                subjectEdit.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        article.setSubject(s.toString());
                    }
                });
            }
            return convertView;
        }

        /**
         * Binds the body Text to the editor. The Text is stored in the view tag, and the watcher,
         * added once per inflated view, writes edits to whatever Text is tagged at that moment.
         */
        private View createTextView(Text text, View convertView, ViewGroup parent) {
            EditText contentEdit;
            boolean newView = false;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_write_text, parent, false);
                contentEdit = (EditText) convertView.findViewById(R.id.content);
                newView = true;
            } else {
                contentEdit = (EditText) convertView.findViewById(R.id.content);
            }

            // bind Content
            WriteFragmentView.this.contentEdit = contentEdit;
            WriteFragmentView.this.contentEdit.setText(text.getText());
            // The tag, not a captured variable, links the editor to its Text, so a reused view
            // writes to the newly bound model.
            WriteFragmentView.this.contentEdit.setTag(text);

            if (newView) {
                WriteFragmentView.this.contentEdit.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The watcher reads the tag through the contentEdit field, which points at
                        // the most recently bound body editor.
                        if (WriteFragmentView.this.contentEdit.getTag() != null) {
                            ((Text) WriteFragmentView.this.contentEdit.getTag()).setText(s.toString());
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * The row height is set once, at inflation: screen width * 77 / (cols * 128 + (cols - 1) *
         * 4), with integer division. At a width of 1080 with 2 columns that is 83160 / 260 = 319;
         * with 4 columns it is 83160 / 524 = 158.
         */
        private View createAttachmentsView(List<Attachment> attachments, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_write_attachments, parent, false);
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                final int attachmentHeightDp = 128;
                final int attachmentHMarginDp = 4;
                int totalHeightDp = article.getColumnCount() * attachmentHeightDp + (article.getColumnCount() - 1) * attachmentHMarginDp;
                params.height = SdkUtils2.getDisplayConfig().getScreenSize().x * 77 / totalHeightDp;
                convertView.setLayoutParams(params);
            }
            for (int i = 0; i < attachmentSlots.size(); i++) {
                final AttachmentSlot slot = attachmentSlots.get(i);
                // Slots beyond the column count are GONE. Slots within it but without an
                // attachment become INVISIBLE in bindAttachment, so the remaining thumbnails keep
                // their width.
                if (i < article.getColumnCount()) {
                    bindAttachment(
                            convertView,
                            slot,
                            i < attachments.size() ? attachments.get(i) : null);
                } else {
                    convertView.findViewById(slot.containerId).setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Fills one slot. An image loads as a bitmap when it is local, and otherwise through a
         * target with a fallback drawable. Video overlays are shown only for videos. The delete
         * button removes this exact attachment and refreshes the list.
         */
        private void bindAttachment(View convertView, AttachmentSlot slot, final Attachment attachment) {
            View attachmentView = convertView.findViewById(slot.containerId);
            if (attachment == null) {
                attachmentView.setVisibility(View.INVISIBLE);
            } else {
                attachmentView.setVisibility(View.VISIBLE);
                ImageView thumbnailView = (ImageView) convertView.findViewById(slot.thumbnailId);
                if (attachment instanceof ImageAttachment) {
                    Uri uri = ((ImageAttachment) attachment).getDisplayUri();
                    if (AttachmentFiles.isLocalImage(getContext(), uri)) {
                        Glide.with(getContext())
                                .load(uri)
                                .asBitmap()
                                .centerCrop()
                                .into(thumbnailView);
                    } else {
                        Glide.with(getContext())
                                .load(uri)
                                .error(R.drawable.gl_img_write_nothumbnail_pic)
                                .centerCrop()
                                .into(GlideTargetFactory.create(thumbnailView));
                    }

                    convertView.findViewById(slot.videoIconId).setVisibility(View.GONE);
                    convertView.findViewById(slot.videoGradientId).setVisibility(View.GONE);
                } else if (attachment instanceof VideoAttachment) {
                    VideoAttachment videoAttachment = (VideoAttachment) attachment;

                    Glide.with(getContext())
                            .load(videoAttachment.getThumbnailSource())
                            .signature(new StringSignature(videoAttachment.getThumbnailSource() + ":" + WriteFragmentView.this))
                            .error(R.drawable.gl_img_write_nothumbnail_mov)
                            .centerCrop()
                            .into(GlideTargetFactory.create(thumbnailView));

                    convertView.findViewById(slot.videoIconId).setVisibility(View.VISIBLE);
                    convertView.findViewById(slot.videoGradientId).setVisibility(View.VISIBLE);
                }
                convertView.findViewById(slot.deleteButtonId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        article.removeAttachment(attachment);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getCount() {
            // Fixed rows are all row types except the repeated attachment type, 2 in portrait and
            // 3 in landscape, plus the article's attachment row count.
            return viewTypes.size() - 1 + article.getAttachmentRowCount();
        }

        @Override
        public Object getItem(int i) {
            // Navigation and header rows carry no item. The text row is always content entry 0,
            // and attachment rows are indexed after the fixed rows; in portrait, position 2 is
            // attachment row 0.
            switch (getItemViewType(i)) {
                case TYPE_NAVIGATION:
                case TYPE_HEADER:
                    return null;
                case TYPE_TEXT:
                    return article.getContents().get(0);
                case TYPE_ATTACHMENTS:
                    return article.getAttachmentRow(i - (viewTypes.size() - 1));
            }
            throw new IllegalStateException("지원하지 않는 view type 입니다.");
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // All four types are declared even in portrait, where navigation never appears, since
            // the list needs a count covering every returned type.
            return 4; // TYPE_HEADER, TYPE_TEXT, TYPE_ATTACHMENTS, TYPE_NAVIGATION
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the fixed rows clamp to the last type. In portrait, position 0 is the
            // header, 1 is the text and 2 onwards are attachment rows.
            return viewTypes.get(Math.min(position, viewTypes.size() - 1));
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Each row type goes to its own builder, which inflates a view or reuses the recycled
            // one.
            switch (getItemViewType(i)) {
                case TYPE_NAVIGATION:
                    return createNavigationView(convertView, parent);
                case TYPE_HEADER:
                    return createHeaderView(convertView, parent);
                case TYPE_TEXT:
                    return createTextView((Text) getItem(i), convertView, parent);
                case TYPE_ATTACHMENTS:
                    return createAttachmentsView((List<Attachment>) getItem(i), convertView, parent);
            }
            throw new IllegalStateException("지원하지 않는 viewType 입니다.");
        }

    }

    /**
     * View ids for one thumbnail slot in the attachment row layout: container, thumbnail, delete
     * button and the two video overlays.
     */
    private static class AttachmentSlot {
        final int containerId;
        final int thumbnailId;
        final int deleteButtonId;
        final int videoIconId;
        final int videoGradientId;

        AttachmentSlot(int containerId, int thumbnailId, int deleteButtonId, int videoIconId, int videoGradientId) {
            this.containerId = containerId;
            this.thumbnailId = thumbnailId;
            this.deleteButtonId = deleteButtonId;
            this.videoIconId = videoIconId;
            this.videoGradientId = videoGradientId;
        }
    }

    /**
     * Event posted to the bus by onSaveSucceeded, carrying the server's save response to
     * subscribers.
     */
    public static class SaveArticleModel extends BaseModel {
        public final Responses.SaveArticleResponse response;

        SaveArticleModel(Responses.SaveArticleResponse response) {
            this.response = response;
        }
    }
}
