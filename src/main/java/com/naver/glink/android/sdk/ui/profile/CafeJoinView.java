/*
 * Lets a user choose a nickname and join the cafe shown by this view, and shows the cafe's header
 * details. The nickname field feeds a NicknameChecker, whose callbacks set the rule or validation
 * message, enable or disable the join button and keep the latest availability result, which the
 * terms check box also reads. Join success, join failure and logout are passed to the host through
 * JoinResultListener. bindMember must be called before typing or tapping join has any effect,
 * because it creates the checker and attaches the listeners. Detaching from the window clears the
 * checker, listener and stored result, so later events and results leave the views alone.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.KeyboardHelper;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.ColoredTextBuilder;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;

public class CafeJoinView extends RelativeLayout {

	/**
	 * Opened in a browser when the terms agreement text is tapped.
	 */
	private static final String CAFE_SERVICE_URL = "http://cafe.example/common/cafein_service.htm";

	private TextView validCheckText;
	private EditText nicknameInput;
	private View nicknameDeletion;

	private ViewGroup agreeLayout;
	private CheckBox agreeCheck;
	private TextView agreeText;

	private Button joinButton;

	private NicknameChecker presenter;
	private JoinResultListener joinListener;
	/**
	 * Latest availability result from the checker. It is null before the first check and while a
	 * check is running, because onNicknameCheckStart clears it.
	 */
	private Responses.AvailableResponse availableResponse;

	public CafeJoinView(Context context) {
		super(context);
		initViews(context);
	}

	public CafeJoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public CafeJoinView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Called from bindMember, so each bind replaces the previous checker and its callbacks.
	 */
	private void initPresenter() {
		presenter = new NicknameChecker(
			new NicknameChecker.NicknameListener() {
				@Override
				public void onNicknameCheckStart() {
					// Disabling the button and dropping the old result together means ticking the
					// check box during a running check cannot enable joining from a stale answer.
					if (joinButton != null) {
						joinButton.setEnabled(false);
						availableResponse = null;
					}
				}

				@Override
				public void onJoinSuccess(Response response) {
					// Only a JoinResponse whose success flag is true reaches the listener. Null,
					// other response types or unsuccessful results are dropped without calling
					// onJoinFailure.
					if (response == null || !(response instanceof Responses.JoinResponse)
						|| !((Responses.JoinResponse) response).success) {
						return;
					}

					if (joinListener != null) {
						joinListener.onJoinSuccess(response);
					}
				}

				@Override
				public void onJoinFailure(Response response, VolleyError error) {
					// The VolleyError is not passed on; the listener receives only the response.
					if (joinListener != null) {
						joinListener.onJoinFailure(response);
					}
				}

				@Override
				public void onAvailabilityResult(Responses.AvailableResponse response, String message, boolean enable,
					int messageColor) {
					// presenter is null after detachment, so results that arrive later neither
					// change the views nor store a response.
					if (presenter != null) {
						showValidation(message, enable, messageColor);
						availableResponse = response;
					}
				}
			}
		);
	}

	private void initViews(Context context) {
		// inflate with this view as the parent attaches the layout and returns this view, so root
		// is the view itself.
		ViewGroup root = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.item_profile_cafe_join, this);

		validCheckText = (TextView) root.findViewById(R.id.valid_check_text);
		// The rule text stays until the first validation result replaces it.
		validCheckText.setText(NicknameChecker.getNicknameRuleMessage(context));

		nicknameInput = (EditText) root.findViewById(R.id.nickname);
		nicknameInput.setFilters(NicknameChecker.getNicknameFilters());

		nicknameDeletion = root.findViewById(R.id.nickname_deletion);
		// INVISIBLE keeps the button's space, so the layout does not shift when the text watcher
		// shows it for non-empty input.
		nicknameDeletion.setVisibility(View.INVISIBLE);
		nicknameDeletion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nicknameInput.setText(null);
			}
		});

		agreeLayout = (ViewGroup) root.findViewById(R.id.agree_layout);
		agreeCheck = (CheckBox) root.findViewById(R.id.agree_check);
		SdkUtils2.getDimensions().setSize(agreeCheck, 20, 20);
		agreeText = (TextView) root.findViewById(R.id.agree_text);

		joinButton = (Button) root.findViewById(R.id.join);
		// Stays disabled until a validation result or the check box enables it.
		joinButton.setEnabled(false);

		if (SdkUtils2.isCopyrightEnabled()) {
			ImageView copyright = (ImageView) root.findViewById(R.id.copyright);
			SdkUtils2.getDimensions().setSize(copyright, 38, 14);
			copyright.setOnClickListener(new ClickListener() {
				@Override
				public void onClicked(View view) {
					MainFragmentHelper.showTopBar();
				}
			});
			Glide.with(context).load("https://static.example/static/m/cafe/plug/default/with_n_plug_a2.png").asBitmap()
				.fitCenter()
				.into(copyright);
		}
	}

	public void hideKeyboard(Context context) {
		KeyboardHelper.hideKeyboard(context, nicknameInput);
	}

	/**
	 * Fills the cafe header views found under the given root, not under this view. Nothing happens
	 * unless every argument is non-null and showLogoutView is true.
	 */
	public void bindCafeInfo(final Context context, View root, final Responses.CafeResponse cafeInfo,
		final boolean showLogoutView) {
		if (cafeInfo == null || context == null || root == null) {
			return;
		}
		if (!showLogoutView) {
			return;
		}

		ImageView backgroundImg = (ImageView) root.findViewById(R.id.cafe_background_img);
		View thumbnailImage = root.findViewById(R.id.thumbnail_image);
		ImageView iconImg = (ImageView) root.findViewById(R.id.cafe_icon_img);
		ImageView iconImgStroke = (ImageView) root.findViewById(R.id.cafe_icon_img_stroke);
		TextView cafeName = (TextView) root.findViewById(R.id.cafe_name);
		TextView cafeInfoText = (TextView) root.findViewById(R.id.cafe_info);
		TextView cafeUrl = (TextView) root.findViewById(R.id.cafe_url);
		View logoutButton = root.findViewById(R.id.btn_logout);

		SdkUtils2.getDimensions().setSize(thumbnailImage, 64, 64);
		SdkUtils2.getDimensions().setSize(iconImg, 62, 62);
		SdkUtils2.getDimensions().setSize(iconImgStroke, 64, 64);

		// Draws the loaded icon as a drawable with rounded corners, using a radius of 19 passed
		// through toPixel, in place of the raw bitmap.
		BitmapImageViewTarget bitmapTarget = new BitmapImageViewTarget(iconImg) {
			@Override
			protected void setResource(Bitmap resource) {
				if (showLogoutView) {
					RoundedBitmapDrawable circularBitmapDrawable =
						RoundedBitmapDrawableFactory.create(getResources(), resource);
					circularBitmapDrawable.setCornerRadius(SdkUtils2.getDimensions().toPixel(19));
					setDrawable(circularBitmapDrawable);
				}
			}
		};

		// An empty icon URL falls back to the bundled placeholder, loaded through the same target
		// so it is rounded too.
		if (TextUtils.isEmpty(cafeInfo.iconImageUrl)) {
			Glide.with(context).load(Integer.valueOf(R.drawable.gl_img_cafeprofile_none)).asBitmap().fitCenter()
				.into(bitmapTarget);
		} else {
			Glide.with(context).load(cafeInfo.iconImageUrl).asBitmap().fitCenter().into(bitmapTarget);
		}

		String backgroundImageUrl = cafeInfo.fullCoverImageUrl;
		if (TextUtils.isEmpty(backgroundImageUrl)) {
			// Clears any earlier image so a reused view shows only the solid color.
			backgroundImg.setImageBitmap(null);
			backgroundImg.setBackgroundColor(ContextCompat.getColor(context, R.color.green1));
		} else {
			Glide.with(context).load(backgroundImageUrl).asBitmap().centerCrop().into(backgroundImg);
		}
		cafeName.setText(cafeInfo.cafeName);
		cafeInfoText.setText(cafeInfo.desc);
		cafeUrl.setText(cafeInfo.cafeUrl);
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (joinListener != null) {
					joinListener.onLogout();
				}
			}
		});
	}

	/**
	 * Creates the checker and attaches the input, join, check box and terms listeners. A null
	 * member leaves the view inert. The terms row is shown only when the member's error reports an
	 * agreement error.
	 */
	public void bindMember(final Context context, final Responses.MemberResponse member) {
		if (member == null) {
			return;
		}

		initPresenter();
		boolean isAgreeTermsError = member.getError().isAgreeTermsError();
		agreeLayout.setVisibility(isAgreeTermsError ? View.VISIBLE : View.GONE);

		nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (presenter != null) {
					nicknameDeletion.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
					// Each text change starts a new check with the current text, the member and
					// the context.
					presenter.checkNickname(s.toString(), true, true, member, context);
				}
			}
		});

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter != null) {
					// Hides the keyboard before the join request starts.
					hideKeyboard(context);
					presenter.joinIfNeeded(nicknameInput.getText().toString(), member, context);
				}
			}
		});

		agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (joinButton != null) {
					// Unchecking always disables joining. Checking enables it only when a stored
					// result says the nickname is available. With no stored result the button
					// keeps its current state.
					if (!isChecked) {
						joinButton.setEnabled(false);
					} else if (availableResponse != null) {
						joinButton.setEnabled(availableResponse.available);
					}
				}
			}
		});

		agreeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowserLauncher.open(context, CAFE_SERVICE_URL);
			}
		});
	}

	public void showValidation(String validMessage, boolean joinButtonEnable, int validColorId) {
		ColoredTextBuilder builder = new ColoredTextBuilder();
		// validColorId is a color resource id and is resolved to a color before the message is
		// styled.
		builder.append(validMessage, ContextCompat.getColor(getContext(), validColorId));

		validCheckText.setText(builder.build());
		joinButton.setEnabled(joinButtonEnable);

		// When the terms agreement is shown, joining also requires the check box
		if (agreeLayout.getVisibility() == View.VISIBLE) {
			// For example, an available nickname with the terms row visible but unchecked leaves
			// the button disabled until the box is ticked.
			joinButton.setEnabled(joinButtonEnable && agreeCheck.isChecked());
		} else {
			joinButton.setEnabled(joinButtonEnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// With the checker cleared, the text watcher, join click and availability callbacks all
		// return without action.
		presenter = null;
		joinListener = null;
		availableResponse = null;
	}

	public void setCafeJoinListener(JoinResultListener listener) {
		joinListener = listener;
	}

	/**
	 * Implemented by the host to react to logout and to the outcome of a join request.
	 */
	public interface JoinResultListener {
		void onLogout();

		void onJoinSuccess(Response response);

		void onJoinFailure(Response response);
	}
}
