/*
 * Shows a full-width, bottom-anchored editor for writing or editing one comment, and saves it
 * through one of two server APIs. show() stores the Comment and member level, then adds this view
 * to the fragment stack or, if it is already there, reloads the text. onStart puts the text back
 * into the field and opens the keyboard. The save button copies the text into the Comment and
 * calls saveComment, which closes the editor before sending the request. On success it posts a
 * CommentEvent on the EventBus. closeEditor sets the shared comment field to null, so
 * restoreContent and submitComment depend on show() having set it first.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.BackKeyHelper;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.MaxLengthInputFilter;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.StringUtils2;
import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.widget.PreImeKeyListeningEditText;

public class CommentFragmentView extends DialogFragmentView {

	/**
	 * Name of the back-stack entry that show() adds, so one pop removes the editor.
	 */
	public static final String BACK_STACK_TAG = "com.naver.glink.COMMENT_BACK_STACK";

	private static final String TAG4 = "CommentFragment";
	private static final String ARG_FROM = "com.naver.glink.ARG_FROM";
	/**
	 * Longest input the editor accepts, enforced by MaxLengthInputFilter on the edit field.
	 */
	private static final int MAX_LENGTH = 1000;

	private Button saveButton;
	private PreImeKeyListeningEditText commentEdit;

	/** 저장/수정할 댓글 데이터 */
	private Comment comment;
	/**
	 * Sent only with the older save request; the newer request does not receive it.
	 */
	private int cafeMemberLevel;

	/**
	 * Read from the arguments in onCreate and copied into every CommentEvent, so listeners can
	 * tell whether the edit started from the article or from the replies.
	 */
	private From from;

	public enum From {
		ARTICLE, REPLIES
	}

	/**
	 * Exactly one of postResponse and saveResponse is non-null, which shows whether the older or
	 * the newer API saved the comment.
	 */
	public static class CommentEvent {
		public final From from;
		public final Comment comment;

		public final CommentRequests.CommentPostResponse postResponse;
		public final Responses.CommentSaveResponse saveResponse;

		CommentEvent(From from, Comment comment, Responses.CommentSaveResponse response) {
			this.from = from;
			this.comment = comment;
			this.saveResponse = response;
			this.postResponse = null;
		}

		CommentEvent(From from, Comment comment, CommentRequests.CommentPostResponse response) {
			this.from = from;
			this.comment = comment;
			this.saveResponse = null;
			this.postResponse = response;
		}
	}

	public static class PostResult {

		public final CommentRequests.CommentPostResponse response;
		public final int code;

		PostResult(int code, CommentRequests.CommentPostResponse response) {
			this.code = code;
			this.response = response;
		}
	}

	public CommentFragmentView(Context context) {
		super(context);
	}

	/**
	 * The origin is stored as a Serializable argument rather than a field, and onCreate reads it
	 * back.
	 */
	public static CommentFragmentView newInstance(Context context, From from) {
		CommentFragmentView fragment = new CommentFragmentView(context);
		Bundle args = new Bundle();
		args.putSerializable(ARG_FROM, from);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments, from stays null and events carry a null origin.
		if (getArguments() != null) {
			from = (From) getArguments().getSerializable(ARG_FROM);
		}
	}

	/**
	 * Focus is requested at once, but the keyboard opens 300 ms later from a Runnable posted to
	 * the view. Any exception from the input method is only logged. Fullscreen mode turned on here
	 * is turned off again by closeEditor.
	 */
	private void focusAndShowKeyboard(final View view) {
		view.requestFocus();

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				} catch (Exception ex) {
					Log.d(TAG4, "exception: " + ex);
				}
			}
		}, 300);

		MainFragmentHelper.setFullscreen(true);
	}

	/**
	 * The request is started after closeEditor() has closed the editor and set the comment field
	 * to null, so the listeners below must use this final parameter and never the field.
	 */
	private void saveComment(final Comment comment) {
		closeEditor();

		// Picks the request type. The newer API sends only the comment, and the older one also
		// sends cafeMemberLevel.
		if (SdkUtils2.useNewApi()) {
			Requests.saveCommentRequest(comment)
					.showProgress(true)
					.checkNetworkConnected(true)
					.execute(getContext(), new RequestListener() {
						@Override
						public void onSuccess(Response response) {
							handleSaveSuccess((Responses.CommentSaveResponse) response);
						}

						public void handleSaveSuccess(Responses.CommentSaveResponse response) {
							EventBus.post(new CommentEvent(from, comment, response));

							// Analytics are logged only for new comments, not for edits.
							if (comment.isNewComment()) {
								AnalyticsLogger.logNewComment(comment.articleId);
							}
						}

						@Override
						public void onFailure(Response response, VolleyError error) {
							handleSaveFailure((Responses.CommentSaveResponse) response, error);
						}

						public void handleSaveFailure(Responses.CommentSaveResponse response, VolleyError error) {
							// A failure with no response or no error message shows nothing, and
							// the editor is already closed.
							if(response != null && response.hasErrorMessage()) {
								AlertDialogFragmentView.show(getContext(), Response.getErrorMessage(getContext(), response));
							}
						}
					});
		} else {
			// cafeMemberLevel is sent only on this older API path.
			CommentRequests.saveRequest(comment, cafeMemberLevel)
					.showProgress(true)
					.checkNetworkConnected(true)
					.execute(getContext(), new RequestListener() {
						@Override
						public void onSuccess(Response response) {
							handlePostSuccess((CommentRequests.CommentPostResponse) response);
						}

						public void handlePostSuccess(CommentRequests.CommentPostResponse response) {
							// The older API can report failure inside a successful reply through
							// the success flag, so the server message is shown instead of posting
							// an event.
							if(response.success) {
								EventBus.post(new CommentEvent(from, comment, response));

								if (comment.isNewComment()) {
									AnalyticsLogger.logNewComment(comment.articleId);
								}
							} else {
								AlertDialogFragmentView.show(getContext(), response.getMessage());
							}
						}

						@Override
						public void onFailure(Response response, VolleyError error) {
							handlePostFailure((CommentRequests.CommentPostResponse) response, error);
						}

						public void handlePostFailure(CommentRequests.CommentPostResponse response, VolleyError error) {
							if(response != null && !TextUtils.isEmpty(response.getMessage())) {
								AlertDialogFragmentView.show(getContext(), response.getMessage());
							}
						}
					});
		}
	}

	private void hideKeyboard(View view) {
		InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before focus is cleared. Clearing focus also runs the focus
		// listener set in createView, which calls hideKeyboard again.
		imManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		view.clearFocus();
	}

	@Override
	protected void applyWindowParams(WindowManager.LayoutParams params) {
		// With null params the method returns before touching the background colour.
		if(params == null) {
			return;
		}
		params.x = 0;
		params.y = 0;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The window is anchored to the bottom-left at offset 0,0, full width and as tall as its
		// content, so it sits along the bottom edge like an input bar.
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params.dimAmount = 0;

		params.format = PixelFormat.TRANSPARENT;
		params.horizontalMargin = 0;
		params.dimAmount = 0;
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the editor stays above the
		// keyboard. STATE_HIDDEN keeps the keyboard from opening on its own; focusAndShowKeyboard
		// opens it instead.
		params.softInputMode = params.softInputMode
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

		setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View editorView = inflater.inflate(R.layout.fragment_comment, null, false);

		commentEdit = (PreImeKeyListeningEditText) editorView.findViewById(R.id.comment_edit);
		commentEdit.setFilters(new InputFilter[] {new MaxLengthInputFilter(MAX_LENGTH)});

		saveButton = (Button) editorView.findViewById(R.id.comment_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitComment();
			}
		});

		commentEdit = (PreImeKeyListeningEditText) editorView.findViewById(R.id.comment_edit);
		// The save button is enabled only for non-blank text. For example, "   " disables it and "
		// a" enables it. Because setText in restoreContent fires this watcher, the button state
		// matches the text after each restore.
		commentEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				saveButton.setEnabled(!StringUtils2.isBlank(s.toString()));
			}
		});
		// A pre-IME listener sees the back key before the keyboard consumes it. So one back press
		// closes the whole editor instead of only hiding the keyboard.
		commentEdit.setOnKeyPreImeListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				if(BackKeyHelper.isBackPressed(event)) {

					closeEditor();
					handled = true;
				}

				return handled;
			}
		});
		commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus always hides the keyboard.
				if(!hasFocus) {
					hideKeyboard(commentEdit);
				}
			}
		});

		return editorView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// restoreContent dereferences the comment field, so this relies on show() having stored a
		// non-null comment before adding the view.
		restoreContent();
		focusAndShowKeyboard(commentEdit);
	}

	private void restoreContent() {
		commentEdit.setText(comment.content);
		// Puts the cursor after the last character so typing continues the existing text.
		commentEdit.setSelection(commentEdit.getText().length());
	}

	private void submitComment() {
		// Writes the text into the same Comment object that show() received, then passes it on as
		// a final parameter before closeEditor clears the field.
		comment.content = commentEdit.getText().toString();
		saveComment(comment);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * A null comment is ignored. The class name is used as the tag, so only one editor is added to
	 * the stack; if one is already there, only its text is replaced with the new comment's
	 * content.
	 */
	public void show(Comment comment, int cafeMemberLevel) {
		if (comment != null) {
			this.comment = comment;
			this.cafeMemberLevel = cafeMemberLevel;

			FragmentStackManager fragmentStackManager = FragmentStackManager.getInstance();
			String tag = getClass().getName();
			if(fragmentStackManager.getFragment(tag) == null) {
				fragmentStackManager.beginTransaction()
						.add(this, tag)
						.addToBackStack(BACK_STACK_TAG)
						.commit();
			} else {
				restoreContent();
			}
		}
	}

	/**
	 * Pops this view off the fragment stack and clears the edited comment.
	 */
	public void closeEditor() {
		FragmentStackManager fragmentStackManager = FragmentStackManager.getInstance();
		// Popping first and clearing the comment afterwards means any later restoreContent or
		// submitComment needs a new show() call.
		fragmentStackManager.popBackStackFor(this);

		comment = null;
		// Undoes the fullscreen mode turned on in focusAndShowKeyboard.
		MainFragmentHelper.setFullscreen(false);
	}
}
