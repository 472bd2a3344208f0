/*
 * Shows details of an infected file passed as an InfectedFile parcel in the arguments. It displays
 * the file's status (deleted or quarantined) with a colour and icon, the app or file name, the
 * threat name and the file's size on disk. Confirm sets RESULT_OK with no data, and close only
 * dismisses. For applications the arguments also need "infectedFileName", which is shown as the
 * APK name.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;
import com.telteno.ms.ui.FsmsDetailItem;
import com.telteno.ms.ui.UiHelper;

import java.io.File;

public class InfectionDetailsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * The given bundle becomes the fragment's arguments as is. It must not be null, because
     * getParcelable is called on it first.
     */
    public static InfectionDetailsDialog newInstance(Bundle args) {
        InfectionDetailsDialog f = new InfectionDetailsDialog();
        InfectedFile file = args.getParcelable("infectedFile");
        boolean hasFile = file != null;
        String fileName = args.getString("infectedFileName");
        if (hasFile && !TextUtils.isEmpty(fileName)) {

        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_infection_details, container);


        InfectedFile file = null;
        // Without arguments the file stays null, and the inflated layout is returned with no
        // content filled in and no click listeners.
        if (getArguments() != null) {
            file = getArguments().getParcelable("infectedFile");
        }
        if (file != null) {
            final TextView lblFileStatus = (TextView) view.findViewById(R.id.lbl_file_status);
            final TextView lblFileStatusDetail = (TextView) view.findViewById(R.id.lbl_file_status_detail);
            final ImageView icoFileStatus = (ImageView) view.findViewById(R.id.ico_file_status);
            // A status value of 2 is treated as deleted; every other value shows as quarantined.
            final boolean isDeleted = file.status == 2;
            if (isDeleted) {
                lblFileStatus.setText(R.string.Deleted);
                getResources();
                // The detail label's text colour is set from a raw ARGB int rather than from a
                // resource.
                lblFileStatusDetail.setTextColor(-21760);
                icoFileStatus.setImageResource(R.drawable.fs_ic_srv_file_deleted);
            } else {
                lblFileStatus.setText(R.string.Quarantined);
                getResources();
                lblFileStatusDetail.setTextColor(-313802);
                icoFileStatus.setImageResource(R.drawable.fs_ic_srv_file_quarantine);
            }

            final FsmsDetailItem lblApkName = (FsmsDetailItem) view.findViewById(R.id.lbl_apk_name);

            // For applications, the APK row shows "infectedFileName" and the second row shows the
            // app name. For plain files, the APK row is hidden and the second row is retitled to
            // show the file path.
            if (file.isApplication) {
                lblApkName.setDescription(getArguments().getString("infectedFileName"));

                FsmsDetailItem lblAppName = (FsmsDetailItem) view.findViewById(R.id.lbl_app_name);
                lblAppName.setTitle(getString(R.string.App_name));
                lblAppName.setDescription(file.appName);

            } else {
                lblApkName.setVisibility(View.GONE);

                FsmsDetailItem lblAppName = (FsmsDetailItem) view.findViewById(R.id.lbl_app_name);
                lblAppName.setTitle(getString(R.string.File_name));
                lblAppName.setDescription(file.filePath);
            }

            FsmsDetailItem lblThreatName = (FsmsDetailItem) view.findViewById(R.id.lbl_threat_name);
            // ".*:" is greedy, so everything up to the last colon is removed: "A:B:Name" becomes
            // "Name", and a name with no colon is kept whole. infectionName must not be null.
            String threat = file.infectionName.replaceFirst(".*:", ""); //extract threat name
            lblThreatName.setDescription(threat);

            FsmsDetailItem lblFileSize = (FsmsDetailItem) view.findViewById(R.id.lbl_file_size);
            // File.length() returns 0 when nothing exists at the path, and the size row then shows
            // a formatted zero.
            File fileObj = new File(file.filePath);
            String fileSize = UiHelper.formatFileSize(getActivity(), fileObj.length());
            lblFileSize.setDescription(fileSize);

            view.findViewById(R.id.btn_confirm).setOnClickListener(this);
            view.findViewById(R.id.btn_close).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            resultCode = Activity.RESULT_OK;
            resultData = null;
        }
        // Both confirm and close dismiss the dialog; only confirm sets a result first.
        dismiss();
    }
}
