package com.naver.glink.android.sdk.ui.tabs;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.MenusFragmentView;
import com.naver.glink.android.sdk.ui.articles.ArticlesFragmentView;
import com.naver.glink.android.sdk.ui.home.HomeFragmentView;
import com.naver.glink.android.sdk.ui.profile.ProfileMainFragmentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tab 생성을 위한 추상 factory class. 외부에서 필요에 따라 구현체를 만들 수 있도록 abstract 로 구현
 */
public abstract class TabFactory {

    /**
     * @see DefaultTabFactory
     */
    public TabFactory() {
    }

    /**
     * 필요한 모든 탭 종류를 반환한다.
     */
    public abstract List<Tab.Type> getTabTypes();

    /**
     * 탭 종류에 따라, 해당하는 탭 객체를 생성한다.
     *
     * @param type 탭 종류
     * @return 탭 객체
     */
    public abstract Tab createTab(Tab.Type type);

    /**
     * 지정된 타입들에 해당하는 탭 객체를 생성한다.
     *
     * @param tabTypes 탭 종류
     * @return 탭 객체 리스트
     */
    List<Tab> createTabs(List<Tab.Type> tabTypes) {
        // Tabs come out in the order of tabTypes, in an unmodifiable list. A repeated type yields
        // two tabs, and findTab only ever returns the first of them.
        List<Tab> tabs = new ArrayList<>();
        for (Tab.Type it : tabTypes) {
            tabs.add(createTab(it));
        }
        return Collections.unmodifiableList(tabs);
    }

    List<Tab> createDefaultTabs() {
        return createTabs(getTabTypes());
    }

    /**
     * 홈, 공지, 이벤트, 메뉴 및 프로필 화면을 생성하는 기본 factory.
     */
    public static class DefaultTabFactory extends TabFactory {

        public DefaultTabFactory() {
        }

        @Override
        public List<Tab.Type> getTabTypes() {
            // Must list only types that createTab below handles; any other type throws while the
            // tabs are being built.
            return Arrays.asList(Tab.Type.HOME, Tab.Type.NOTICE, Tab.Type.EVENT, Tab.Type.MENU, Tab.Type.PROFILE);
        }

        @Override
        public Tab createTab(Tab.Type type) {
            // Each call builds a new fragment view, so calling createTabs again yields fresh
            // fragments rather than the ones already attached.
            Tab tab;
            switch (type) {
                case HOME: {
                    tab = new Tab(type, R.drawable.gl_ls_navi_1,
                            HomeFragmentView.newInstance(SdkUtils2.getContext()));
                    break;
                }
                case NOTICE: {
                    tab = new Tab(type, R.drawable.gl_ls_navi_2,
                            ArticlesFragmentView.newInstance(SdkUtils2.getContext(), type));
                    break;
                }
                case EVENT: {
                    tab = new Tab(type, R.drawable.gl_ls_navi_3,
                            ArticlesFragmentView.newInstance(SdkUtils2.getContext(), type));
                    break;
                }
                case MENU: {
                    tab = new Tab(type, R.drawable.gl_ls_navi_4,
                            MenusFragmentView.newInstance(SdkUtils2.getContext()));
                    break;
                }
                case PROFILE: {
                    tab = new Tab(type, R.drawable.gl_ls_navi_5,
                            ProfileMainFragmentView.newInstance(SdkUtils2.getContext(), false));
                    break;
                }
                default: {
                    throw new IllegalArgumentException("지원하지 않는 type 입니다.");
                }
            }
            return tab;
        }

    }

}
