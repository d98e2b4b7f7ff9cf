/*
 * Keeps a process-wide registry of FragmentView objects by tag plus a stack of named back-stack
 * entries, and changes both on the main thread. Callers build a FragmentTransaction whose add,
 * remove, show, hide and addToBackStack calls queue runnables. commit posts those runnables in
 * order to the main-looper handler. There an add registers the view under its tag and attaches it,
 * and addToBackStack snapshots the views added so far into a new entry. Popping walks entries from
 * the top down, detaching each fragment from the registry and removing it from its window, and
 * each entry added or removed notifies the registered listeners.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FragmentStackManager {
    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so all callers
     * share the same registry and stack.
     */
    private static FragmentStackManager instance = new FragmentStackManager();
    /**
     * Posts to the main looper, so transactions and pops run on the UI thread in the order they
     * were posted, whatever thread calls them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<OnBackStackChangedListener> listeners = new ArrayList();
    /**
     * Tag to fragment map; a fragment's presence here decides whether destroyFragment removes it
     * from its window.
     */
    private HashMap<String, FragmentView> fragmentsByName = new HashMap();
    /**
     * Oldest entry at index 0, newest at the end; pops remove from the end downward.
     */
    private Vector<BackStackEntry> backStack = new Vector();

    public static FragmentStackManager getInstance() {
        if (instance == null) {
            instance = new FragmentStackManager();
        }
        return instance;
    }

    // Entries holding fragments of another window than "except" stay on the stack.
    private synchronized void popBackStackTo(int index, FragmentView except) {
        // Walks from the top entry down to index inclusive; for example with four entries and
        // index 2, entries 3 then 2 are processed. With a null except, every fragment of each
        // entry is destroyed.
        for (int i = this.backStack.size() - 1; i >= index; i--) {
            Vector<FragmentView> fragments = this.backStack.get(i).fragments;
            boolean outOfWindow = false;
            if (fragments != null) {
                for (FragmentView curFragmentView : fragments) {
                    // Fragments are matched to except by window token identity, so fragments
                    // sharing except's window are destroyed even when the same entry also holds
                    // fragments of other windows.
                    if (except == null || (except.getWindowToken() == curFragmentView.getWindowToken())) {
                        destroyFragment(curFragmentView);
                    } else {
                        outOfWindow = true;
                    }
                }
            }
            // Only an entry with no fragment kept aside is cleared and removed, and listeners hear
            // once per removed entry; an entry kept here still lists its destroyed fragments in
            // its vector.
            if (!outOfWindow) {
                this.backStack.get(i).clear();
                this.backStack.remove(i);
                if (this.listeners.size() > 0) {
                    for (OnBackStackChangedListener listener : this.listeners) {
                        listener.onChanged();
                    }
                }
            }
        }
    }

    /**
     * Removes the view from its window only when it was registered under some tag, after dropping
     * that tag; a view never added, or already detached, is left alone.
     */
    private void destroyFragment(FragmentView fragmentView) {
        String tag = detachFragment(fragmentView);
        if (tag != null) {
            fragmentView.removeFromWindow();
        }
    }

    /**
     * Linear scan comparing by identity; if the same view sits under several tags, whichever key
     * the HashMap yields first is returned. Returns null when the view is not registered.
     */
    private String findTagOf(FragmentView fragmentView) {
        for (String tag : this.fragmentsByName.keySet()) {
            if (this.fragmentsByName.get(tag) == fragmentView) {
                return tag;
            }
        }
        return null;
    }

    public FragmentView getFragment(String tag) {
        return this.fragmentsByName.get(tag);
    }

    /**
     * Unregisters the view without touching its window and returns the tag it had, or null when it
     * was not registered.
     */
    public String detachFragment(FragmentView fragmentView) {
        String tag = findTagOf(fragmentView);
        if (tag != null) {
            this.fragmentsByName.remove(tag);
        }
        return tag;
    }

    public void addListener(OnBackStackChangedListener listener) {
        // Removing before adding keeps a listener from being registered twice and moves a repeated
        // one to the end of the notification order.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
        this.listeners.add(listener);
    }

    /**
     * Each transaction is independent; nothing it queues runs until commit.
     */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction();
    }

    /**
     * Acts as a presence check: returns the given name when some entry carries an equal name,
     * otherwise null, and null for a null name.
     */
    public String findBackStackName(String name) {
        if (name != null) {
            Iterator it = this.backStack.iterator();
            while (it.hasNext()) {
                BackStackEntry entry = (BackStackEntry) it.next();
                if (name.equals(entry.name)) {
                    return entry.name;
                }
            }
        }
        return null;
    }

    /**
     * Deferred to the main handler, so it runs after any runnables already posted, including the
     * rest of a committed transaction.
     */
    public void popBackStackFor(final FragmentView fragment) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (FragmentStackManager.this.backStack.size() != 0) {
                    int targetPos = -1;
                    int i = FragmentStackManager.this.backStack.size() - 1;
                    // Searches from the newest entry for the first one holding this exact fragment
                    // object, so the most recent occurrence wins.
                    while (FragmentStackManager.this.backStack.size() > 0 && i >= 0) {
                        Vector<FragmentView> fragments = FragmentStackManager.this.backStack.get(i).fragments;
                        if (fragments != null) {
                            boolean found = false;
                            for (int j = 0; j < fragments.size(); j++) {
                                if (fragments.get(j) == fragment) {
                                    found = true;
                                    targetPos = i;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        i--;
                    }
                    // Pops that entry and all above it, passing the fragment as except so
                    // fragments in other windows survive along with their entries.
                    if (targetPos >= 0) {
                        FragmentStackManager.this.popBackStackTo(targetPos, fragment);
                    }
                }
            }
        });
    }

    public void removeListener(OnBackStackChangedListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Names are listed oldest first and may include null for entries added with a null name.
     */
    public List<String> getBackStackNames() {
        List<String> names = new ArrayList();
        Iterator it = this.backStack.iterator();
        while (it.hasNext()) {
            names.add(((BackStackEntry) it.next()).name);
        }
        return names;
    }

    /**
     * Targets the newest entry whose name equals name and pops it with everything above; a null
     * name or no match leaves the stack unchanged.
     */
    public void popBackStackByName(final String name) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (FragmentStackManager.this.backStack.size() != 0) {
                    int targetPos = -1;
                    int i = FragmentStackManager.this.backStack.size() - 1;
                    while (FragmentStackManager.this.backStack.size() > 0 && i >= 0) {
                        if (name != null && name.equals(FragmentStackManager.this.backStack.get(i).name)) {
                            targetPos = i;
                            break;
                        }
                        i--;
                    }
                    if (targetPos >= 0) {
                        FragmentStackManager.this.popBackStackTo(targetPos, null);
                    }
                }
            }
        });
    }

    public int getBackStackCount() {
        return this.backStack.size();
    }

    /**
     * Pops only the top entry, destroying all of its fragments since no window is excepted; an
     * empty stack is left as is.
     */
    public void popBackStack() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (FragmentStackManager.this.backStack.size() != 0) {
                    FragmentStackManager.this.popBackStackTo(FragmentStackManager.this.backStack.size() - 1, null);
                }
            }
        });
    }

    /**
     * Only attached fragments that are started get onStop, so repeated calls do not stop a
     * fragment twice; resumeFragments mirrors this with onStart for attached, stopped ones.
     */
    public void pauseFragments() {
        for (String key : this.fragmentsByName.keySet()) {
            FragmentView fv = this.fragmentsByName.get(key);
            if (fv != null && fv.isAttachedToWindow() && fv.isStarted()) {
                fv.onStop();
            }
        }
    }

    public void resumeFragments() {
        for (String key : this.fragmentsByName.keySet()) {
            FragmentView fv = this.fragmentsByName.get(key);
            if (fv != null && fv.isAttachedToWindow() && !fv.isStarted()) {
                fv.onStart();
            }
        }
    }

    /**
     * Dialogs are gathered first and removed in a second pass, so the map is not iterated while
     * removeFromWindow runs. This method itself leaves their tags in the map.
     */
    public void destroyDialogFragments() {
        List<FragmentView> fragmentViews = new ArrayList();
        for (String key : this.fragmentsByName.keySet()) {
            FragmentView fv = this.fragmentsByName.get(key);
            if (fv != null && fv instanceof DialogFragmentView) {
                fragmentViews.add(fv);
            }
        }
        for (FragmentView destroyDialog : fragmentViews) {
            destroyDialog.removeFromWindow();
        }
        fragmentViews.clear();
    }

    public interface OnBackStackChangedListener {
        void onChanged();
    }

    /**
     * Collects actions in call order; commit posts them to the main handler in that order, so
     * later steps see the results of earlier ones.
     */
    public class FragmentTransaction {
        ArrayList<Runnable> actions = new ArrayList();
        /**
         * Set when an add cannot proceed; each queued action after that point checks it and does
         * nothing, except the cleanup appended by commit.
         */
        boolean cancelled = false;
        /**
         * Views registered by this transaction's adds so far, read by addToBackStack when it runs.
         */
        Vector<FragmentView> views = new Vector();

        public FragmentTransaction remove(final FragmentView fragment) {
            this.actions.add(new Runnable() {
                public void run() {
                    if (!FragmentTransaction.this.cancelled) {
                        // The view is detached and removed first, then the entries holding it are
                        // popped on a later main-thread pass.
                        FragmentStackManager.this.destroyFragment(fragment);
                        FragmentStackManager.this.popBackStackFor(fragment);
                    }
                }
            });
            return this;
        }

        public FragmentTransaction add(FragmentView fragment, String tag) {
            return addToContainer(fragment, tag, null, 0);
        }

        public FragmentTransaction addToContainer(final FragmentView fragment, final String tag, final ViewGroup container, final int id) {
            this.actions.add(new Runnable() {
                public void run() {
                    if (!FragmentTransaction.this.cancelled) {
                        // A null fragment cancels the rest of the transaction.
                        if (fragment == null) {
                            FragmentTransaction.this.cancelled = true;
                            return;
                        }
                        // For a tag already in use, a DialogFragmentView replaces the registered
                        // view, which is removed from its window first; any other fragment type
                        // cancels the transaction instead.
                        if (FragmentStackManager.this.fragmentsByName.get(tag) == null || !(fragment instanceof DialogFragmentView)) {
                            if (FragmentStackManager.this.fragmentsByName.get(tag) != null) {
                                FragmentTransaction.this.cancelled = true;
                                return;
                            }
                        } else {
                            FragmentStackManager.this.fragmentsByName.get(tag).removeFromWindow();
                        }
                        // isAttachedToWindow exists from API 19, so older versions skip the check;
                        // on newer ones a container not yet attached cancels the transaction.
                        if (container == null || Build.VERSION.SDK_INT < 19 || container.isAttachedToWindow()) {
                            FragmentTransaction.this.views.add(fragment);
                            FragmentStackManager.this.fragmentsByName.put(tag, fragment);
                            fragment.addToWindow();
                            if (container != null) {
                                // The fragment fills the view with the given id inside container,
                                // matching parent on both axes; if no such ViewGroup exists the
                                // fragment stays registered and added to its window but gets no
                                // parent.
                                View parent = container.findViewById(id);
                                if (parent != null && (parent instanceof ViewGroup)) {
                                    ((ViewGroup) parent).addView(fragment, new ViewGroup.LayoutParams(-1, -1));
                                    fragment.setParentView((ViewGroup) parent);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        FragmentTransaction.this.cancelled = true;
                    }
                }
            });
            return this;
        }

        /**
         * The snapshot holds only views added earlier in the same transaction: add then
         * addToBackStack stores one view, while addToBackStack before add stores an empty entry.
         */
        public FragmentTransaction addToBackStack(final String name) {
            this.actions.add(new Runnable() {
                public void run() {
                    if (!FragmentTransaction.this.cancelled) {
                        // The views vector is cloned because commit's cleanup clears it; the entry
                        // keeps its own copy.
                        FragmentStackManager.this.backStack.add(new BackStackEntry(name, (Vector) FragmentTransaction.this.views.clone()));
                        if (FragmentStackManager.this.listeners.size() > 0) {
                            for (OnBackStackChangedListener listener : FragmentStackManager.this.listeners) {
                                listener.onChanged();
                            }
                        }
                    }
                }
            });
            return this;
        }

        /**
         * The cleanup runnable is appended last and is not gated by cancelled, so the views vector
         * is released even after a failed add.
         */
        public void commit() {
            this.actions.add(new Runnable() {
                public void run() {
                    FragmentTransaction.this.views.clear();
                    FragmentTransaction.this.views = null;
                }
            });
            Iterator it = this.actions.iterator();
            while (it.hasNext()) {
                FragmentStackManager.this.mainHandler.post((Runnable) it.next());
            }
            this.actions.clear();
        }

        public FragmentTransaction show(final FragmentView fragment) {
            this.actions.add(new Runnable() {
                public void run() {
                    if (!FragmentTransaction.this.cancelled) {
                        // 0 is View.VISIBLE.
                        fragment.setVisibility(0);
                    }
                }
            });
            return this;
        }

        public FragmentTransaction hide(final FragmentView fragment) {
            this.actions.add(new Runnable() {
                public void run() {
                    if (!FragmentTransaction.this.cancelled) {
                        // 8 is View.GONE.
                        fragment.setVisibility(8);
                    }
                }
            });
            return this;
        }
    }

    /**
     * Ties a back-stack name to the fragments its transaction added; clear empties and nulls both
     * fields just before the entry is removed.
     */
    private class BackStackEntry {
        String name;
        Vector<FragmentView> fragments;

        BackStackEntry(String name, Vector<FragmentView> fragments) {
            this.name = name;
            this.fragments = fragments;
        }

        void clear() {
            this.name = null;
            this.fragments.clear();
            this.fragments = null;
        }

        public String toString() {
            return "BackStackRecord " + this.name;
        }
    }
}
