/*
 * Declares what the launcher host offers widgets: drawer position and handle, screen switching,
 * item deletion, shortcut creation, workspace lock and the shared model.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ILauncher {

    boolean isDrawerDown();

    boolean isDrawerUp();

    boolean isDrawerMoving();

    View getDrawerHandle();

    void setScreen(int a_Screen);

    Context getContext();

    void delete(long a_ItemId);

    View createShortcut(int a_Layout, ViewGroup a_Parent, ApplicationInfo a_Info);

    boolean isWorkspaceLocked();

    LauncherModel getModel();
}
