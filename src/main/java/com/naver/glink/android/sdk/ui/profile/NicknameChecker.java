/*
 * Checks a profile nickname with the server and sends join or member-update requests, with every
 * outcome reported through one NicknameListener. checkNickname debounces availability checks: each
 * call cancels the stored request, stores a new one in availableRequest, and runs it one second
 * later only if no later call has replaced it. Responses are ignored unless their request is still
 * the current one. joinIfNeeded sends a join only for a need-join or agree-terms error, and
 * updateMember runs only when there is no error; both report success through onJoinSuccess.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.text.InputFilter;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.MaxLengthInputFilter;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.SdkUtils2;

import java.util.HashMap;
import java.util.Map;

public class NicknameChecker {

	/**
	 * Shared cap for both filter kinds built in getNicknameFilters.
	 */
	static final int MAX_NICKNAME_LENGTH = 20;

	public interface NicknameListener {
		void onNicknameCheckStart();

		void onJoinSuccess(Response response);

		void onJoinFailure(Response response, VolleyError error);

		void onAvailabilityResult(Responses.AvailableResponse availability, String message, boolean enabled, @ColorRes int textColor);
	}

	/**
	 * Maps an availability response's messageCode to a string resource; the static block fills it,
	 * and a code with no entry falls back to not_available_nickname_message.
	 */
	private static final Map<Integer, Integer> MESSAGE_RES_IDS = new HashMap<Integer, Integer>();

	public static String getNicknameRuleMessage(Context context) {
		return context.getString(SdkUtils2.isDomestic() ?
				R.string.nickname_rule_message : R.string.nickname_rule_global_message);
	}

	/**
	 * Domestic builds get MaxLengthInputFilter, others get the platform LengthFilter, both with
	 * the same 20 limit.
	 */
	public static InputFilter[] getNicknameFilters() {
		InputFilter[] filters;
		if (SdkUtils2.isDomestic()) {
			filters = new InputFilter[] { new MaxLengthInputFilter(MAX_NICKNAME_LENGTH) };
		} else {
			filters = new InputFilter[] { new InputFilter.LengthFilter(MAX_NICKNAME_LENGTH) };
		}
		return filters;
	}

	static {
		MESSAGE_RES_IDS.put(200, R.string.available_nickname_message);
		MESSAGE_RES_IDS.put(400, R.string.not_available_nickname_message);
		MESSAGE_RES_IDS.put(401, R.string.already_exist_nickname_message);
		MESSAGE_RES_IDS.put(402, R.string.exist_prohibit_word_nickname_message);
	}

	private NicknameListener listener;
	
	/**
	 * A Handler created with no arguments binds to the constructing thread's looper, so the
	 * delayed runnable runs on that thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Holds the latest availability request; reference comparison against it is how stale delayed
	 * runs and stale responses are dropped.
	 */
	private Request<Responses.AvailableResponse> availableRequest;

	public NicknameChecker(NicknameListener listener) {
		this.listener = listener;
	}

	public void joinIfNeeded(String nickname, Responses.MemberResponse memberResponse, Context context) {
		if (memberResponse == null || context == null) {
			return;
		}

		// A null error or any other kind of error sends nothing.
		if (memberResponse.getError() != null && (memberResponse.getError().isNeedJoinError() ||
			memberResponse.getError().isAgreeTermsError())) {

			Requests.joinRequest(nickname, FeatureChecker.from(context).value, true)
			.showProgress(true)
			.execute(context, new RequestListener<Responses.JoinResponse>() {
				@Override
				public void onSuccess(Responses.JoinResponse response) {
					listener.onJoinSuccess(response);
				}

				@Override
				public void onFailure(Responses.JoinResponse response, VolleyError error) {
					// Failures with no response body are dropped, and only general errors are
					// forwarded.
					if (response == null) {
						return;
					}
					if (response.getError().isGeneralError()) {
						listener.onJoinFailure(response, error);
					}
				}
			});
		}
	}

	public void updateMember(String nickname, Responses.MemberResponse memberResponse, String imageUrl, String imageUpdateOption, Context context) {
		// Updates apply only to an existing member, so any error on the member response skips the
		// request.
		if (memberResponse == null || context == null || memberResponse.getError() != null) {
			return;
		}
		Requests.membersRequest(memberResponse.memberId, nickname, imageUrl, imageUpdateOption)
		.showProgress(true)
		.execute(context, new RequestListener<Response>() {
			@Override
			public void onSuccess(Response response) {
				listener.onJoinSuccess(response);
			}

			@Override
			public void onFailure(Response response, VolleyError error) {
				// Only failures that carry a server message reach the listener.
				if (response != null && response.hasErrorMessage()) {
					listener.onJoinFailure(response, error);
				}
			}
		});
	}

	public void checkNickname(final String nickname, boolean autoUpdate, boolean needAvailable, Responses.MemberResponse memberResponse, final Context context) {
		// Cancelling comes before every branch, so even the empty and unchanged cases below stop
		// an older check.
		if (availableRequest != null) {
			availableRequest.cancel();
			availableRequest = null;
		}

		if (TextUtils.isEmpty(nickname)) {
			if (listener != null) listener.onAvailabilityResult(null, getNicknameRuleMessage(context), false, R.color.gray4);
		} else
		if (autoUpdate && memberResponse != null && TextUtils.equals(memberResponse.nickname, nickname)) {
			if (listener != null) listener.onAvailabilityResult(null, getNicknameRuleMessage(context), false, R.color.gray4);
		} else
		if (needAvailable) {
			if (listener != null) listener.onNicknameCheckStart();

			final Request<Responses.AvailableResponse> request = availableRequest = Requests.nicknameAvailableRequest(nickname);
			
			// Delayed so that only the latest request is sent while the user keeps typing
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Example: typing "ab" then "abc" within a second replaces availableRequest,
					// so the run for "ab" finds a different reference and sends nothing.
					if (request == availableRequest) {
						request.execute(context, new RequestListener<Responses.AvailableResponse>() {
							@Override
							public void onSuccess(Responses.AvailableResponse response) {
								if (request == availableRequest) {
									// Cleared before notifying so the next check does not cancel
									// an already finished request.
									availableRequest = null;
									
									Integer messageResId = MESSAGE_RES_IDS.get(response.messageCode);
									if (messageResId == null) {
										messageResId = R.string.not_available_nickname_message;
									}
									
									String message = context.getString(messageResId);
									
									if (listener != null) {
										// The colour follows the available flag: blue2 when true,
										// red1 when false.
										listener.onAvailabilityResult(response, message, response.available, response.available ? R.color.blue2 : R.color.red1);
									}
								}
							}

							@Override
							public void onFailure(Responses.AvailableResponse response, VolleyError error) {
								if (request == availableRequest) {
									availableRequest = null;
									// A failed check falls back to the neutral rule message with
									// enabled false.
									if (listener != null) listener.onAvailabilityResult(null, getNicknameRuleMessage(context), false, R.color.gray4);
								}
							}
						});
					}
				}
			}, 1000);
		}
	}
}
