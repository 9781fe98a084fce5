/*
 * Base fragment with shared helpers. onCreate loads the private "setting" preferences. Storage
 * permission requests save their callbacks for the result. One dialog sends the user to system
 * settings. A progress dialog is shown at most once at a time. The tracker methods only cast the
 * activity's application to EvnotorApp.
 */
package com.landano.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;


import java.util.Map;

public class BaseFragment extends Fragment {
    public SharedPreferences setting_sp;
    public boolean ModeStyle;

    private SweetAlertDialog mProgressDialogLoading;
    private boolean mIsWriteExternalStoragePermissionGranted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is attached by the time onCreate runs, so the preferences are available to
        // subclasses from then on.
        setting_sp = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void sendDataToTwoTrackers(Map<String, String> properties) {
        // The cast throws ClassCastException if the app runs under a different Application class.
        EvnotorApp application = (EvnotorApp) getActivity().getApplication();
    }

    public void sendEventTracker(String category, String action, String label) {
        EvnotorApp application = (EvnotorApp) getActivity().getApplication();
    }

    public void sendAppViewTracker(String tag) {
        EvnotorApp application = (EvnotorApp) getActivity().getApplication();
    }

    public void sendExceptionTrack(String description, boolean fatal) {
        EvnotorApp application = (EvnotorApp) getActivity().getApplication();
    }


    //sd卡读写权限请求返回码
    private static final int STORAGE_PERMISSION_GRANTED_RC = 4097;
    //sd卡权限同意的执行
    private Runnable mRunOnStoragePermissionGranted;
    //sd卡权限拒绝的执行
    private Runnable mRunOnStoragePermissionDenied;


    //是否写入sd卡的权限
    protected boolean isWritePermissionGranted() {
        return mIsWriteExternalStoragePermissionGranted;
    }

    //申请读写权限
    protected void askForWritePermission(Runnable runOnGranted, Runnable runOnDenied) {
        mRunOnStoragePermissionGranted = runOnGranted;
        mRunOnStoragePermissionDenied = runOnDenied;
        // On API 26 and above both write and read are requested, below that only read. Both
        // branches use the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The fragment's requestPermissions sends the result to this fragment's
            // onRequestPermissionsResult, not the activity's.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
        }
    }

    public void checkPermission(String msg) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
        normalDialog.setTitle(R.string.PermissionTitle);
        normalDialog.setMessage(msg);
        // The negative button is labelled yes and opens settings. The positive button is labelled
        // cancel and only closes the dialog.
        normalDialog.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This is the Settings.ACTION_SETTINGS action, which opens the main settings page,
                // not this app's details page.
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });
        normalDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        normalDialog.show();
    }

    public final void showLoadingDialog(String message) {
        // A new dialog is built only when none exists or the current one is hidden. A second call
        // while one is showing keeps the first title.
        if (mProgressDialogLoading == null || !mProgressDialogLoading.isShowing()) {
            // 创建加载对话框
            mProgressDialogLoading = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            mProgressDialogLoading.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            mProgressDialogLoading.setTitleText(message);
            mProgressDialogLoading.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    hideLoadingDialog();
                }
            });
            // Back and outside taps cannot dismiss it. Only the cancel button or hideLoadingDialog
            // can.
            mProgressDialogLoading.setCancelable(false);

            // 显示
            mProgressDialogLoading.show();
        }
    }

    public final void hideLoadingDialog() {
        // The reference is cleared only if the dialog was showing. A dialog that is already hidden
        // is kept until showLoadingDialog replaces it.
        if (mProgressDialogLoading != null) {
            if (mProgressDialogLoading.isShowing()) {
                mProgressDialogLoading.dismiss();
                mProgressDialogLoading = null;
            }
        }
    }
}
