/*
 * Shows a member profile screen, either the signed-in member's own or another member's, with a
 * header (image, nickname, grade, visit count) and rows for post, comment and like counts.
 * newInstanceDetailed stores the screen options in arguments, onCreate copies them into fields,
 * and onViewCreated wires the views and starts a cafe load that leads to loadCafeInfo.
 * loadCafeInfo checks login and connectivity, then onRetry reloads cafe data and calls
 * loadMemberInfo, whose result either binds through updateMemberInfo or covers the content with a
 * login overlay (CafeInfoView) or a join overlay (CafeJoinView). memberResponse is the state
 * shared by the image, article-row and nickname handlers, and it is only set after a successful
 * member load.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;

public class ProfileMainFragmentView extends PlugFragmentView {
	/**
	 * Bundle keys written by newInstanceDetailed and read back in onCreate, so both sides must use
	 * these same constants.
	 */
	private static final String ARG_SHORTCUT_KEY = "com.naver.glink.ARG_SHORTCUT";
	private static final String OTHER_PROFILE_KEY = "com.naver.glink.OTHERPROFILE";
	private static final String OTHER_PROFILE_ID_KEY = "com.naver.glink.OTHERPROFILE_ID";
	private static final String IS_WRITER_KEY = "com.naver.glink.ISWRITER";
	/**
	 * Id passed by newInstance for the own-profile case; requests and article rows read
	 * otherProfileId only when isOtherProfile is true, so this value is not sent there.
	 */
	private static final String DEFAULT_OTHER_ID = "-1";

	private boolean argShortcut;
	private boolean isOtherProfile;

	/**
	 * Member shown when isOtherProfile is true; for the own profile the id comes from
	 * memberResponse.memberId instead.
	 */
	private String otherProfileId;
	/**
	 * Decides whether the liked-articles row works: onViewCreated keeps its click handler only
	 * when true, and the value is also forwarded to the articles screen.
	 */
	private boolean isWriter;
	private ViewGroup rootLayout;
	/**
	 * Last member data handed to updateMemberInfo; it is null until then, which the profile image
	 * handler checks before building a URL.
	 */
	private Responses.MemberResponse memberResponse;

	private View profileInfoLayout;
	private View profileArticlesLayout;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * 카페 로그인, 가입 영역
	 */
	private CafeInfoView cafeInfoView;

	/**
	 * Join overlay placed over rootLayout when the member must join or accept terms; null while
	 * not shown, which stops showCafeJoinView from adding a second one.
	 */
	private CafeJoinView cafeJoinView;

	private TextView nicknameText;
	private TextView gradeText;
	private TextView visitCountText;
	private ImageView profileImage;

	private View postLayout;
	private View commentLayout;
	private View likeLayout;
    private TextView articleCountText;
	private TextView commentCountText;
	private TextView likeCountText;

	public ProfileMainFragmentView(Context context) {
		super(context);
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param argShortcut Screen Argument
	 */
	public static ProfileMainFragmentView newInstance(Context context, boolean argShortcut) {
		// Own profile: not another member, placeholder id, and isWriter true so the liked-articles
		// row stays active.
		return newInstanceDetailed(context, argShortcut, false, DEFAULT_OTHER_ID, true);
	}

	/**
	 * Puts all four options into the arguments Bundle; they only reach the fields when onCreate
	 * runs.
	 */
	public static ProfileMainFragmentView newInstanceDetailed(Context context, boolean argShortcut, boolean isOtherProfile, String otherProfileId, boolean isWriter) {
		ProfileMainFragmentView fragment = new ProfileMainFragmentView(context);
		Bundle args = new Bundle();
		args.putBoolean(ARG_SHORTCUT_KEY, argShortcut);
		args.putBoolean(OTHER_PROFILE_KEY, isOtherProfile);
		args.putString(OTHER_PROFILE_ID_KEY, otherProfileId);
		args.putBoolean(IS_WRITER_KEY, isWriter);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		// Inflated without a parent; onViewCreated casts the root to ViewGroup so overlays can be
		// added to it.
		return inflater.inflate(R.layout.fragment_profile_main, null, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep Java defaults: false for every flag and null for
		// otherProfileId.
		if (getArguments() != null) {
			argShortcut = getArguments().getBoolean(ARG_SHORTCUT_KEY);
			isOtherProfile = getArguments().getBoolean(OTHER_PROFILE_KEY);
			otherProfileId = getArguments().getString(OTHER_PROFILE_ID_KEY);
			isWriter = getArguments().getBoolean(IS_WRITER_KEY);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Overlay views are added to and removed from this root; the layout root must be a
		// ViewGroup or this cast throws.
		rootLayout = (ViewGroup) view;

		profileInfoLayout = view.findViewById(R.id.profile_info_layout);
		// Both sections stay hidden until bindProfileHeader gets a non-null response.
		profileInfoLayout.setVisibility(GONE);

		profileArticlesLayout = view.findViewById(R.id.profile_articles_layout);
		profileArticlesLayout.setVisibility(GONE);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(
				SdkUtils.theme().themeColor);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads cafe data and then member data; updateMemberInfo is
				// where the spinner is turned off.
				onRetry();
			}
		});

		View back = view.findViewById(R.id.back);
		// The back button only appears on another member's profile and pops the top child screen.
		back.setVisibility(isOtherProfile ? VISIBLE : GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabsHelper.popTopChild();
			}
		});

		View nicknameSetting = view.findViewById(R.id.header_nickname_setting);
		nicknameSetting.setVisibility(isOtherProfile ? View.GONE : View.VISIBLE);

		View nicknameLayout = view.findViewById(R.id.header_mem_name_layout);
		nicknameLayout.setOnClickListener(new ClickListener() {
			@Override
			public void onClicked(View v) {
				showNicknameDialog();
			}
		});
		// Both flags are cleared on another member's profile so the nickname dialog cannot be
		// opened there.
		nicknameLayout.setClickable(!isOtherProfile);
		nicknameLayout.setEnabled(!isOtherProfile);
		nicknameText = (TextView) view.findViewById(R.id.header_nickname);
		gradeText = (TextView) view.findViewById(R.id.header_grade);
		visitCountText = (TextView) view.findViewById(R.id.header_visit);

		profileImage = (ImageView) view.findViewById(R.id.profile_image);
		profileImage.setOnClickListener(new ClickListener() {
			@Override
			public void onClicked(View v) {
				// Taps before any member data is bound do nothing.
				if (memberResponse != null) {
					String url;
					StringBuilder urlBuilder = new StringBuilder();
					// A null or empty image address falls back to a fixed default image.
					if (TextUtils.isEmpty(memberResponse.profileImage)) {
						urlBuilder.append("https://static.example/static/m/cafe/plug/default/gl_desktop_profile_dimg.png");
					} else {
						// Uses the first occurrence of "type" anywhere in the address: everything
						// from it onward is cut and the large-size type is appended, e.g.
						// "...?type=s80" becomes "...?type=ff960_960_q50"; any text after the old
						// parameter is dropped too.
						if (memberResponse.profileImage.indexOf("type") == -1) {
							urlBuilder.append(memberResponse.profileImage);
						} else {
							//type 파라미터를 큰 이미지 타입으로 교체
							int index = memberResponse.profileImage.indexOf("type");
							urlBuilder.append(memberResponse.profileImage, 0, index);
							urlBuilder.append("type=ff960_960_q50");
						}
					}
					url = urlBuilder.toString();
					MediaViewerLauncher.openImageUrl(url);
				}
			}
		});

		ImageView copyright = (ImageView) view.findViewById(R.id.copyright);
		copyright.setOnClickListener(new ClickListener() {
			@Override
			public void onClicked(View v) {
				MainFragmentHelper.showTopBar();
			}
		});
		// Loaded as a bitmap and fitted to the view, which setViewScale later sizes with 38 and
		// 14.
		Glide.with(getContext()).load("https://static.example/static/m/cafe/plug/default/with_n_plug_a2.png")
				.asBitmap().fitCenter().into(copyright);

		postLayout = view.findViewById(R.id.profile_articles_post_layout);
		commentLayout = view.findViewById(R.id.profile_articles_comment_layout);
		likeLayout = view.findViewById(R.id.profile_articles_like_layout);

		View likeBlank = view.findViewById(R.id.profile_articles_like_blank);

		postLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The three rows open the same articles screen with all three counts, differing
				// only in the last argument: "W" for posts, "C" for comments, "L" for likes. They
				// read memberResponse, which updateMemberInfo sets.
				TabsHelper.showProfileArticles(isOtherProfile?otherProfileId : memberResponse.memberId,
						memberResponse.articleCount.write,
						memberResponse.articleCount.comment,
						memberResponse.articleCount.like,
						isWriter, "W");
			}
		});

		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				TabsHelper.showProfileArticles(isOtherProfile ? otherProfileId : memberResponse.memberId,
						memberResponse.articleCount.write,
						memberResponse.articleCount.comment,
						memberResponse.articleCount.like,
						isWriter, "C");
			}
		});

		likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabsHelper.showProfileArticles(isOtherProfile ? otherProfileId : memberResponse.memberId,
						memberResponse.articleCount.write,
						memberResponse.articleCount.comment,
						memberResponse.articleCount.like,
						isWriter, "L");
			}
		});

		// Tints the three row arrows with the theme colour.
		SdkUtils.theme().tint(view.findViewById(R.id.icon_post_go));
		SdkUtils.theme().tint(view.findViewById(R.id.icon_comment_go));
		SdkUtils.theme().tint(view.findViewById(R.id.icon_like_go));

		articleCountText = (TextView) view.findViewById(R.id.article_count);
		commentCountText = (TextView) view.findViewById(R.id.written_comment_count);
		likeCountText = (TextView) view.findViewById(R.id.like_article_count);

        // Counts stay hidden until bindArticleCounts fills them.
        articleCountText.setVisibility(GONE);
		commentCountText.setVisibility(GONE);
		likeCountText.setVisibility(GONE);

		setViewScale(view);

		// First load: once cafe data is available, loadCafeInfo does the login and connectivity
		// checks; a failure goes to handleError with the error response.
		CacheRequests.loadCafeResponse(getContext(), new RequestListener<Responses.CafeResponse>() {
			@Override
			public void onSuccess(Responses.CafeResponse cafeResponse) {
				loadCafeInfo(false);
			}

			@Override
			public void onFailure(Responses.CafeResponse errorResponse, VolleyError error) {
				handleError(errorResponse);
			}
		});

		// Runs after the row handlers are set, so for non-writers the like handler is really
		// removed and likeBlank is shown; writers keep the handler set above.
		if (isWriter) {
			likeBlank.setVisibility(GONE);
			likeLayout.setClickable(true);
		} else {
			likeBlank.setVisibility(VISIBLE);
			likeLayout.setOnClickListener(null);
		}
	}

	@Override
	public void onRetry() {
		CacheRequests.loadCafeResponse(getContext(), new RequestListener<Responses.CafeResponse>() {
			@Override
			public void onSuccess(Responses.CafeResponse cafeResponse) {
				loadMemberInfo();
			}

			@Override
			public void onFailure(Responses.CafeResponse errorResponse, VolleyError error) {
				handleError(errorResponse);
			}
		});
	}

	@Override
	public void onVisible() {
		if (isAttachedToWindow()) {
			loadCafeInfo(true);
		}
	}

	/**
	 * A user who is not logged in is first sent through the login flow. A failed
	 * login shows the network retry error when offline. Otherwise it hides the list and shows the
	 * cafe info overlay.
	 */
	private void loadCafeInfo(boolean isDeepLink) {
		RequestListener<Responses.CafeResponse> listener = new RequestListener<Responses.CafeResponse>() {
			@Override
			public void onSuccess(Responses.CafeResponse cafeResponse) {
				if (!LoginHelper.currentLoginType().isLogin(getContext())) {
					LoginHelper.currentLoginType().builder(getContext(), new Glink.OnLoggedInListener() {
						@Override
						public void onLoggedIn(boolean success) {
							if (success) {
								// Same path as a member already logged in: show the list, drop any
								// overlay and reload.
								swipeRefreshLayout.setVisibility(VISIBLE);
								removeOverlayViews();
								onRetry();
							} else {
								if (!NetworkUtils.isConnected(getContext())) {
									showRetryError(R.string.network_error);
								} else {
									// The list is hidden so the cafe info overlay stands alone.
									swipeRefreshLayout.setVisibility(GONE);
									showCafeInfoView();
								}
							}
						}
					}).execute();
				} else {
					// Logged in but offline shows the retry error without trying the member
					// request.
					if (!NetworkUtils.isConnected(getContext())) {
						showRetryError(R.string.network_error);
					} else {
						swipeRefreshLayout.setVisibility(VISIBLE);
						removeOverlayViews();
						onRetry();
					}
				}
			}

			@Override
			public void onFailure(Responses.CafeResponse errorResponse, VolleyError error) {
				handleError(errorResponse);
			}
		};
		CacheRequests.loadCafeResponse(getContext(), listener);
	}

	/**
	 * memberResponse is replaced even when the response is null, after which the image handler
	 * ignores taps; a null response hides the header and article sections.
	 */
	private void updateMemberInfo(Responses.MemberResponse response) {
		hideErrorView();
		swipeRefreshLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        memberResponse = response;
		bindProfileHeader(response);
		bindArticleCounts(response);
	}

	/**
	 * A null response hides only the info section; bindArticleCounts hides the articles section. A
	 * non-null one shows both.
	 */
	private void bindProfileHeader(Responses.MemberResponse response) {
		if (response == null) {
			profileInfoLayout.setVisibility(GONE);
		} else {
			profileInfoLayout.setVisibility(VISIBLE);
			profileArticlesLayout.setVisibility(VISIBLE);

			// The placeholder shows while loading; the loaded bitmap is wrapped in a circular
			// drawable. It is not set if getContext returns null by the time the image arrives.
			Glide.with(getContext())
					.load(response.profileImage)
					.asBitmap()
					.placeholder(R.drawable.gl_img_personal_profile_none)
					.centerCrop()
                    .into(new BitmapImageViewTarget(profileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (getContext() != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                setDrawable(circularBitmapDrawable);
                            }
                        }
                    });
			nicknameText.setText(response.nickname);
			gradeText.setText(response.memberLevelName);
			// %,d adds locale grouping separators, e.g. 12345 becomes "12,345" in an English
			// locale.
			visitCountText.setText(String.format("%,d", response.visitCount));
		}
	}

	private void bindArticleCounts(Responses.MemberResponse response) {
		if (response == null) {
			profileArticlesLayout.setVisibility(GONE);
			return;
		}

		// The empty-string prefix does not change the formatted text.
		articleCountText.setText("" + String.format("%,d", response.articleCount.write));
		commentCountText.setText("" + String.format("%,d", response.articleCount.comment));

		// The like count is only filled and shown for the global build, and without grouping, so
		// 1234 shows as "1234"; other builds keep it hidden.
		if (SdkUtils.isGlobal()) {
			likeCountText.setText("" + response.articleCount.like);
		}

		articleCountText.setVisibility(VISIBLE);
		commentLayout.setVisibility(VISIBLE);
		commentCountText.setVisibility(VISIBLE);
		if (SdkUtils.isGlobal()) {
			likeCountText.setVisibility(VISIBLE);
		} else {
			likeCountText.setVisibility(GONE);
		}
	}

	/**
	 * Adds a full-size login overlay over the content; does nothing if rootLayout is not set yet
	 * or one is already shown. A login through it hides the header and articles until the reload
	 * binds fresh data.
	 */
	private void showCafeInfoView() {
		if (rootLayout != null && null == cafeInfoView) {
			cafeInfoView = new CafeInfoView(getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			cafeInfoView.setLayoutParams(params);
			cafeInfoView.setOnCafeInfoListener(new CafeInfoView.CafeInfoListener() {
				@Override
				public void onLoggedIn() {
					swipeRefreshLayout.setVisibility(VISIBLE);
					profileInfoLayout.setVisibility(GONE);
					profileArticlesLayout.setVisibility(GONE);
					removeOverlayViews();
					onRetry();
				}
			});
			rootLayout.addView(cafeInfoView);
		}
	}

	/**
	 * Removes whichever overlays exist and nulls their fields so the show methods can add them
	 * again; with none shown it does nothing.
	 */
	public void removeOverlayViews() {
		if (cafeInfoView != null) {
			rootLayout.removeView(cafeInfoView);
			cafeInfoView = null;
		}

		if (cafeJoinView != null) {
			rootLayout.removeView(cafeJoinView);
			cafeJoinView = null;
		}
	}

	/**
	 * Picks the request by build and owner: own or other member, with "W" for cafe builds. If
	 * neither isCafe nor isGlobal is true, no request is made and the listener is never called.
	 */
	private void loadMemberInfo() {
		RequestListener<Responses.MemberResponse> listener = new RequestListener<Responses.MemberResponse>() {
			@Override
			public void onFinally(Responses.MemberResponse errorResponse, VolleyError error) {
				super.onFinally(errorResponse, error);
				TabsHelper.hideProgress();
			}

			@Override
			public void onSuccess(Responses.MemberResponse response) {
				updateMemberInfo(response);
			}

			@Override
			public void onFailure(Responses.MemberResponse errorResponse, VolleyError error) {
				// Checked in order: a VolleyError shows the network retry message; then a pending
				// join, then need-join or terms (join overlay), then a login error (logout and
				// login overlay); any other server error shows its own message. With both
				// arguments null nothing is shown.
				if (error != null) {
					showRetryError(R.string.network_error);
				} else if (errorResponse != null && errorResponse.getError() != null && errorResponse.getError().isPendingJoinError()) {
					TabsHelper.hideProgress();
					showRetryError(getString(R.string.waiting_join_apply_message));
				} else if (errorResponse != null && errorResponse.getError() != null) {
					if (errorResponse.getError().isNeedJoinError() || errorResponse.getError().isAgreeTermsError()) {
						TabsHelper.hideProgress();
						swipeRefreshLayout.setVisibility(GONE);
						showCafeJoinView(errorResponse);
					} else if (errorResponse.getError().isLoginError()) {
						LoginHelper.currentLoginType().logout(getContext());
						TabsHelper.hideProgress();
						swipeRefreshLayout.setVisibility(GONE);
						showCafeInfoView();
					} else {
						showRetryError(errorResponse.getError().errorMessage);
					}
				}
			}
		};

		if (isOtherProfile) {
			if (SdkUtils.isCafe()) {
				Requests.otherMemberRequest("W", otherProfileId).execute(getContext(), listener);
			}else if(SdkUtils.isGlobal()) {
				GRequests.otherMemberRequest(otherProfileId).execute(getContext(), listener);
			}

		} else {
			if (SdkUtils.isCafe()) {
				Requests.memberRequest("W").execute(getContext(), listener);
			}else if(SdkUtils.isGlobal()) {
				GRequests.memberRequest().execute(getContext(), listener);
			}
		}
	}

	/**
	 * Builds the join overlay from the failed member response and the cached cafe data; skipped
	 * when rootLayout is null or a join overlay already exists.
	 */
	private void showCafeJoinView(Responses.MemberResponse errorResponse) {
		if (rootLayout != null && null == cafeJoinView) {
			cafeJoinView = new CafeJoinView(getContext());
			cafeJoinView.bindMember(getContext(), errorResponse);
			cafeJoinView.bindCafeInfo(getContext(), cafeJoinView, CacheRequests.getCafeResponse(), isAttachedToWindow());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			cafeJoinView.setLayoutParams(params);
			cafeJoinView.setCafeJoinListener(new CafeJoinView.JoinResultListener() {
				@Override
				public void onJoinSuccess(Response response) {
					// After joining, the list is shown again, member data reloaded, overlays
					// removed and the join event logged.
					swipeRefreshLayout.setVisibility(VISIBLE);
					onRetry();
					removeOverlayViews();
					AnalyticsLogger.logCafeJoin();
				}

				@Override
				public void onJoinFailure(Response errorResponse) {
					AlertDialogFragmentView.show(getContext(), errorResponse.getError().errorMessage);
				}

				@Override
				public void onLogout() {
					// Only after the confirm dialog: log out, switch to the home tab, show a toast
					// and remove the join overlay.
					AlertDialogFragmentView.show(getContext(), getString(R.string.logout_confirm_message), new AlertDialogFragmentView.ConfirmListener() {
						@Override
						public void onConfirm(DialogInterface dialog, int id) {
							LoginHelper.currentLoginType().logout(getContext());
							TabsHelper.selectTab(Tab.Type.HOME);
							Toast.makeText(getContext(), getString(R.string.logout_complete_message), Toast.LENGTH_SHORT).show();

							if (cafeJoinView != null) {
								rootLayout.removeView(cafeJoinView);
							}
							cafeJoinView = null;
						}
					});
				}
			});
			rootLayout.addView(cafeJoinView);
		}
	}

	private void showNicknameDialog() {
		// The "nickName" tag keeps a second dialog from opening; the back stack name gets the
		// current time appended so successive entries get different names.
		if (FragmentStackManager.getInstance().getFragment("nickName") != null) {
			return;
		}
		FragmentStackManager.getInstance().beginTransaction()
				.add(ProfileModifyDialogFragmentView.newInstance(getContext(), memberResponse, new ProfileModifyDialogFragmentView.ProfileUpdateListener() {
					@Override
					public void onProfileUpdated(Responses.MemberResponse memberResponse, boolean result) {
						// Only a successful update triggers a reload.
						if (result) {
							onRetry();
						}
					}
				}), "nickName")
				.addToBackStack(ProfileModifyDialogFragmentView.class.getName() + System.currentTimeMillis())
				.commit();
	}

	private void setViewScale(View v) {
		View profileImageLayout = v.findViewById(R.id.profile_image_layout);
		View profileImageStroke = v.findViewById(R.id.profile_image_stroke);
		View iconPost = v.findViewById(R.id.icon_post_profile);
		View iconComment = v.findViewById(R.id.icon_comment_profile);
		View iconLike = v.findViewById(R.id.icon_like_profile);
		View copyright = v.findViewById(R.id.copyright);

		SdkUtils.scaler().scale(profileImage, 70, 70);
		SdkUtils.scaler().scale(profileImageLayout, 70, 70);
		SdkUtils.scaler().scale(profileImageStroke, 70, 70);

		SdkUtils.scaler().scale(iconPost, 16, 16);
		SdkUtils.scaler().scale(iconComment, 16, 16);
		SdkUtils.scaler().scale(iconLike, 16, 16);

		SdkUtils.scaler().scale(copyright, 38, 14);
	}
}
