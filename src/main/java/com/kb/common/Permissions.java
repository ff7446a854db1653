/*
 * Checks and requests runtime permissions on behalf of one activity. checkPermissionsSilently only
 * tests them, while checkPermissions asks for the missing ones, first showing a dialog that names
 * the ones without a rationale. The activity must forward its permission result to
 * onRequestPermissionsResult, which calls the stored listener or shows a toast. Below API 23 both
 * checks return true without asking.
 */
package com.kb.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.kb.mob.Application;
import com.kb.mob.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permissions  {

    public interface PermissionListener {
        public void onSuccess();
    }

    public static Permissions Instance;

    /**
     * Maps each permission to the string resource shown in the dialog. The write permission is
     * added only below API 30.
     */
    private Map<String, Integer> mPermissionsName = new HashMap<>();
    private Activity mActivity;
    /**
     * Tag sent with requestPermissions and matched in onRequestPermissionsResult, so results for
     * other codes are ignored.
     */
    private final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Kept while the asynchronous request is pending; each checkPermissions call replaces it, even
     * when nothing is missing.
     */
    private PermissionListener mListener = null;

    public Permissions(Activity activity) {
        mActivity = activity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mPermissionsName.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.PermissionWriteData);
        }

        mPermissionsName.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.PermissionReadData);
        mPermissionsName.put(Manifest.permission.CAMERA, R.string.PermissionCamera);
    }

    public boolean checkPermissionsSilently(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        for (int i = 0; i < permissions.length; i++)
        {
            if (mActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Returns true when everything is already granted; the listener is not called in that case.
     * Returns false when a request was started, and the listener is called later from
     * onRequestPermissionsResult.
     */
    public boolean checkPermissions(String[] permissions, PermissionListener listener) {
        mListener = listener;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        List<Integer> namesPermissions = new ArrayList<Integer>();
        final List<String> permissionsList = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++)
        {
            if (mActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permissions[i]);
                // Only permissions without a rationale get named in the explanation dialog
                if (!mActivity.shouldShowRequestPermissionRationale(permissions[i])) {
                    namesPermissions.add(mPermissionsName.get(permissions[i]));
                }
            }
        }
        if (permissionsList.size() > 0) {

            if (namesPermissions.size() > 0) {
                // The message is the PermissionAccess text followed by the names joined by ", ".
                // For names A and B it reads "<access text> A, B".
                String name = mActivity.getString(R.string.PermissionAccess) + " " + mActivity.getString(namesPermissions.get(0));
                for (int i = 1; i < namesPermissions.size(); i++)
                {
                    name += ", " + mActivity.getString(namesPermissions.get(i));
                }
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(name)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system request is made only from OK; the dialog cannot be
                            // cancelled, so OK is the only way out.
                            mActivity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_PERMISSION);
                        }
                    })
                    .setCancelable(false)
                    .create();
                alertDialog.show();
            } else
                mActivity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            boolean noReject = true;
            // Stops at the first denial; a single denied permission counts as a rejection of the
            // whole request.
            for (int i = 0; i < grantResults.length; i++) {
                // An empty results array, as on an interrupted request, counts as success.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    noReject = false;
                    break;
                }
            }
            if (noReject) {
                if (mListener != null)
                    mListener.onSuccess();
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.PermissionDenied), Toast.LENGTH_SHORT).show();
                // Closes Application.application only when Backgammon.Instance is not set.
                if (Backgammon.Instance == null && Application.application != null)
                    Application.application.finish();
            }
        }
    }
}
