/*
 * Builds the general settings screen as preferences bound to a ListView inside a fragment, and
 * runs the dialogs those preferences open. createScreen fills any PreferenceGroup with a start
 * screen choice, a tips reset, a back-issue cleanup period, a data storage location and several
 * checkboxes, and most of them write straight into the user settings reached through
 * GApp.sInstance. The storage flow runs from showStoreDataPath to confirmCopy to
 * FilesCleaner.moveToSelectedDirectory, and updateStoragePathSummary refreshes the preference text
 * after each change. AutoCleanUpPeriods maps stored period values to dialog positions, and
 * StorageFileInfo compares candidate storage locations by path nesting so duplicates can be
 * dropped.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class GeneralFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PreferenceScreen mScreen = ((Settings) getActivity()).getPreferenceManager().createPreferenceScreen(getActivity());

        createScreen(getActivity(), mScreen);

        ListView listView = new ListView(getActivity());
        mScreen.bind(listView);

        return listView;
    }

    /**
     * Static and taking a PreferenceGroup, so the same entries can be added to any screen or
     * category. The order of addPreference calls is the display order. In the smart edition the
     * start screen and tips entries are still built but never added.
     */
    protected static void createScreen(final FragmentActivity activity, PreferenceGroup mScreen) {

        // set default start screen
        ListPreference defaultScreen = new ListPreference(activity);
        defaultScreen.setTitle(activity.getString(R.string.start_screen));

        String[] labels;
        String[] values;

        // labels and values are parallel arrays: labels[i] is the text shown for the activity
        // class name in values[i]. The newsfeed entry sits in the middle only when the newsfeed is
        // enabled.
        if (GApp.sInstance.getAppConfiguration().isNewsfeedEnabled()) {
            labels = new String[]{
                    activity.getString(R.string.downloaded),
                    activity.getString(R.string.newsfeed),
                    activity.getString(R.string.local_store_title)
            };

            values = new String[]{
                    MyLibrary.class.getName(),
                    Newsfeed.class.getName(),
                    LocalStore.class.getName()
            };
        } else {
            labels = new String[]{
                    activity.getString(R.string.downloaded),
                    activity.getString(R.string.local_store_title)
            };

            values = new String[]{
                    MyLibrary.class.getName(),
                    LocalStore.class.getName()
            };
        }

        String def = GApp.sInstance.getUserSettings().getStartActivity();
        // Finds the label for the stored start activity. If the stored name is null or no longer
        // offered, for example a newsfeed start while the newsfeed is disabled, no summary is set
        // here.
        for (int i = 0; i < labels.length; i++) {
            if (values[i].equals(def)) {
                defaultScreen.setSummary(labels[i]);
                break;
            }
        }
        // A summary that is still unset means no match, so the start screen falls back to the
        // library (downloaded) entry. After this step def is always one of values.
        if (TextUtils.isEmpty(defaultScreen.getSummary())) {
            def = MyLibrary.class.getName();
            defaultScreen.setSummary(activity.getString(R.string.downloaded));
        }

        defaultScreen.setEntries(labels);
        defaultScreen.setEntryValues(values);
        defaultScreen.setDefaultValue(def);
        defaultScreen.setDialogTitle(activity.getString(R.string.select_start_screen));
        defaultScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stores the choice first, then shows its label. Returning true lets the
                // ListPreference accept the new value.
                String value = (String) newValue;
                GApp.sInstance.getUserSettings().setStartActivity(value);
                for (int i = 0; i < labels.length; i++) {
                    if (values[i].equals(value)) {
                        preference.setSummary(labels[i]);
                        break;
                    }
                }
                return true;
            }
        });

        if (!GApp.sInstance.getAppConfiguration().isSmartEdition()) {
            mScreen.addPreference(defaultScreen);
        }

        // tips
        Preference pref = new Preference(activity);
        pref.setTitle(getTipsLabel(activity));
        pref.setSummary(activity.getString(R.string.pref_tips_summary, activity.getString(R.string.app_name)));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTipsDialog(activity);
                return true;
            }
        });

        if (!GApp.sInstance.getAppConfiguration().isSmartEdition()) {
            mScreen.addPreference(pref);
        }

        // cleanup
        final Preference pref1 = new Preference(activity);
        pref1.setTitle(R.string.pref_cleanup);
        int autoCleanup = GApp.sInstance.getUserSettings().getAutoCleanUp();
        // -1 is the stored "never" value. Any other value is the count of back issues kept, so 7
        // shows the keep_back_issues text formatted with 7.
        pref1.setSummary(autoCleanup == -1 ? activity.getString(R.string.cleanup_never) :
                activity.getString(R.string.keep_back_issues, autoCleanup));
        pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCleanupDialog(activity, pref1);
                return true;
            }
        });
        mScreen.addPreference(pref1);

        // data storage path
        if (DataStorageHelper.getExternalStorage() != null) {
            final Preference pref2 = new Preference(activity);
            pref2.setTitle(R.string.data_storage_path);
            updateStoragePathSummary(pref2);
            pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showStoreDataPath(activity, pref2);
                    return true;
                }
            });
            mScreen.addPreference(pref2);
        }

        CheckBoxPreference cpref = new CheckBoxPreference(activity);
        cpref.setTitle(R.string.pref_dataaccess);
        cpref.setSummary(R.string.pref_dataaccess_caption);
        cpref.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
        cpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                GApp.sInstance.getUserSettings().setWifiOnly((Boolean) newValue);
                return true;
            }
        });
        mScreen.addPreference(cpref);


        cpref = new CheckBoxPreference(activity);
        cpref.setTitle(R.string.pref_autodelivery);
        cpref.setSummary(R.string.pref_autodelivery_caption);
        cpref.setChecked(GApp.sInstance.getUserSettings().isAutoDelivery());
        cpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                GApp.sInstance.getUserSettings().setAutoDelivery((Boolean) newValue, true);
                return true;
            }
        });
        mScreen.addPreference(cpref);

        // The internal storage checkbox is shown only when external storage cannot be written.
        if (!DataStorageHelper.isExternalStorageWriteable()) {
            cpref = new CheckBoxPreference(activity);
            cpref.setTitle(R.string.pref_storage);
            cpref.setSummary(R.string.pref_storage_summary);
            cpref.setChecked(GApp.sInstance.getUserSettings().isInternalStorageAvailable());
            cpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    GApp.sInstance.getUserSettings().setInternalStorageAvailable((Boolean) newValue);
                    return true;
                }
            });
            mScreen.addPreference(cpref);
        }
    }

    /**
     * A null selected directory means the default location, which is shown by its label instead of
     * a path.
     */
    private static void updateStoragePathSummary(Preference pref) {
        File storeDir = GApp.sInstance.getUserSettings().getSelectedDir();
        if (storeDir != null) {
            pref.setSummary(storeDir.getAbsolutePath());
        } else {
            pref.setSummary(GApp.sInstance.getString(R.string.default_storage));
        }
    }

    /**
     * Lists candidate storage locations in a single-choice dialog. The system default comes first,
     * then secondary volumes, then the currently selected directory. Overlapping entries are
     * removed, the current one is checked, and non-default entries that are too small or not
     * accessible are disabled.
     */
    private static void showStoreDataPath(final FragmentActivity activity, final Preference pref) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.data_storage_path);
        final List<CommonListItem> data = new ArrayList<CommonListItem>();
        List<StorageFileInfo> files = new ArrayList<StorageFileInfo>();

        // default system disk
        File currentDir = DataStorageHelper.getDataDir(true);
        files.add(new StorageFileInfo(currentDir,
                currentDir,
                GApp.sInstance.getString(R.string.default_storage)));
        // Index 0 is always the default location, and only entries flagged systemDisk skip the
        // space and access checks below.
        files.get(0).systemDisk = true;

        // Below API 19 secondary volumes are found through environment variables. Each non-empty
        // root with free space gives the app's files directory under it as the target, while the
        // root itself is kept as baseFile for the space figures.
        if (Build.VERSION.SDK_INT < 19) { // before android 4.4
            // enum secondary disks
            final String[] EXTERNAL_STORAGE = new String[]{
                    System.getenv("SECONDARY_STORAGE"),
                    System.getenv("THIRD_VOLUME_STORAGE")
            };

            for (final String env : EXTERNAL_STORAGE) {
                if (!TextUtils.isEmpty(env)
                        && DataStorageHelper.getAvailableSpaceBytes(new File(env)) > 0) {
                    File externalPath = new File(env, "/Android/data/" + GApp.sInstance.getPackageName() + "/files");
                    files.add(new StorageFileInfo(externalPath,
                            new File(env),
                            externalPath.getAbsolutePath()));
                }
            }
        } else {
            // From API 19 each volume's app files directory comes from getExternalFilesDirs.
            // Entries can be null for unavailable volumes. Data goes into the DATA_DIR_NAME
            // subfolder, and the volume directory is the base.
            File[] results = GApp.sInstance.getExternalFilesDirs(null);
            if (results != null && results.length > 0) {
                for (final File element : results) {
                    if (element != null && DataStorageHelper.getAvailableSpaceBytes(element) > 0) {
                        File externalPath = new File(element, DataStorageHelper.DATA_DIR_NAME);
                        files.add(new StorageFileInfo(externalPath,
                                element,
                                element.getAbsolutePath()));
                    }
                }
            }
        }

        // add current path to list
        File selectedDir = GApp.sInstance.getUserSettings().getSelectedDir();
        // When the user picked a directory earlier, it becomes currentDir and is appended.
        // Otherwise currentDir stays the default data directory, so the default row is checked.
        if (selectedDir != null) {
            currentDir = selectedDir;
            files.add(new StorageFileInfo(currentDir,
                    currentDir,
                    currentDir.getAbsolutePath()));
        }

        // remove duplicates
        for (int i = 1; i < files.size(); ) {
            StorageFileInfo file = files.get(i);
            boolean same = false;
            for (int j = i - 1; j >= 0; j--) {
                if (file.equals(files.get(j))) {
                    files.remove(i);
                    same = true;
                    break;
                }
            }
            if (!same) {
                i++;
            }
        }

        // Selection uses StorageFileInfo.equals, so a row counts as current when its paths are the
        // same as, inside, or containing currentDir, not only when they are identical.
        StorageFileInfo storageFileInfoSelected = new StorageFileInfo(currentDir,
                currentDir,
                currentDir.getAbsolutePath());
        for (int i = 0; i < files.size(); i++) {
            StorageFileInfo storageFileInfo = files.get(i);
            // Space is measured on baseFile, the volume, and the free-of-total counter appears
            // only when both figures are positive.
            long availableSpace = DataStorageHelper.getAvailableSpaceBytes(storageFileInfo.baseFile);
            long totalSpace = DataStorageHelper.getTotalSpaceBytes(storageFileInfo.baseFile);

            CommonListItem item = new CommonListItem();
            data.add(item);
            item.setTag(storageFileInfo);
            item.setSelected(storageFileInfoSelected.equals(storageFileInfo));
            if (availableSpace > 0 && totalSpace > 0) {
                item.setCounter(GApp.sInstance.getString(R.string.free_of_total, FileUtil.formatBytes(availableSpace),
                        FileUtil.formatBytes(totalSpace)));
            }
            item.setTitle(storageFileInfo.title);
            if (!storageFileInfo.systemDisk) {
                // at least 100 MB free
                item.setEnabled(availableSpace >= 104857600L
                        && storageFileInfo.baseFile.exists()
                        && storageFileInfo.baseFile.canRead()
                        && storageFileInfo.baseFile.canWrite());
            }
        }

        // Reporting areAllItemsEnabled as false and isEnabled per row stops the list from
        // accepting clicks on disabled rows.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return data.get(position).getEnabled();
            }

            @Override
            public View getView(int position, View contentView, ViewGroup paret) {
                // Recycled row views are reused, and a new row is inflated only when none is
                // passed in.
                if (contentView == null) {
                    contentView = LayoutInflater.from(activity).inflate(R.layout.storage_list_item, null);
                }

                CommonListItem item = (CommonListItem) getItem(position);

                contentView.setEnabled(item.getEnabled());

                CheckedTextView txtTitle = (CheckedTextView) contentView.findViewById(R.id.title);
                txtTitle.setChecked(item.getSelected());
                txtTitle.setText(item.getTitle());

                TextView txtCount = (TextView) contentView.findViewById(R.id.count);
                txtCount.setText(item.getCounter());

                return contentView;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The clicked row's tag carries its StorageFileInfo, which confirmCopy turns into
                // the new setting.
                confirmCopy(activity, pref, (StorageFileInfo) data.get(position).getTag());
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private static void confirmCopy(final Activity activity, final Preference pref, StorageFileInfo storageFileInfo) {
        // The default location is stored as a null directory, which matches how
        // updateStoragePathSummary reads it.
        final File file = storageFileInfo.systemDisk ? null : storageFileInfo.file;
        // With an empty library there is nothing to move, so the directory switches at once
        // without asking.
        if (GApp.sInstance.getMyLibraryCatalog().getItems().isEmpty()) {
            GApp.sInstance.getUserSettings().setSelectedDir(file);
            updateStoragePathSummary(pref);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.data_storage_path);
            builder.setMessage(GApp.sInstance.getString(R.string.do_you_want_move_files) + "\n" + storageFileInfo.title);
            // Yes stores the new directory and moves existing files, showing a non-cancelable
            // progress dialog until the move reports completion.
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GApp.sInstance.getUserSettings().setSelectedDir(file);
                    updateStoragePathSummary(pref);

                    final ProgressDialog dialogProgress = ProgressDialog.show(activity, "", GApp.sInstance.getString(R.string.dlg_processing), false);
                    dialogProgress.setCancelable(false);
                    dialogProgress.show();

                    FilesCleaner.moveToSelectedDirectory(file, new Runnable() {

                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        dialogProgress.dismiss();
                                    }
                                });
                            }
                        }

                    });
                }
            });
            // No switches the directory but leaves existing files where they are. The neutral
            // Cancel button changes nothing.
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GApp.sInstance.getUserSettings().setSelectedDir(file);
                    updateStoragePathSummary(pref);
                }
            });

            builder.setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        }
    }

    /**
     * Position 0 of the list is "never" (-1), and position n maps to period n-1. With 14 stored,
     * the dialog opens with position 3 checked. Choosing position 2 stores 7 and updates the
     * summary to match.
     */
    private static void showCleanupDialog(final FragmentActivity activity, final Preference view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pref_cleanup);
        final AutoCleanUpPeriods autoCleanUpPeriods = new AutoCleanUpPeriods();
        final int autoCleanUp = autoCleanUpPeriods.getAutoCleanUpIndex(GApp.sInstance.getUserSettings().getAutoCleanUp());
        builder.setSingleChoiceItems(autoCleanUpPeriods.getAutoCleanUpStrings(), autoCleanUp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                dialogInterface.dismiss();
                int autoCleanUp = (item == 0) ? -1 : autoCleanUpPeriods.getAutoCleanUpPeriods()[item - 1];
                GApp.sInstance.getUserSettings().setAutoCleanUp(autoCleanUp);
                view.setSummary((autoCleanUp == -1) ? activity.getString(R.string.cleanup_never) : activity.getString(R.string.keep_back_issues, autoCleanUp));
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Holds the selectable cleanup periods and their labels. The label array is one longer than
     * the periods array, because slot 0 is the "never" choice.
     */
    public static class AutoCleanUpPeriods {
        private final int[] mAutoCleanUpPeriods;

        private final String[] mAutoCleanUpStrings;

        public AutoCleanUpPeriods() {
            mAutoCleanUpPeriods = new int[]{3, 7, 14, 30, 60};

            mAutoCleanUpStrings = new String[mAutoCleanUpPeriods.length + 1];
            mAutoCleanUpStrings[0] = GApp.sInstance.getString(R.string.cleanup_never);
            int i = 1;
            for (Integer str : mAutoCleanUpPeriods) {
                mAutoCleanUpStrings[i++] = GApp.sInstance.getString(R.string.keep_back_issues, str);
            }
        }

        public String[] getAutoCleanUpStrings() {
            return mAutoCleanUpStrings;
        }

        public int[] getAutoCleanUpPeriods() {
            return mAutoCleanUpPeriods;
        }

        /**
         * r starts at 1 to skip the "never" slot. For example, 60 returns 5, while -1 or any value
         * not in the list returns 0, which checks "never".
         */
        public int getAutoCleanUpIndex(int autoCleanUp) {
            int r = 1;
            for (int i : mAutoCleanUpPeriods) {
                if (i == autoCleanUp) {
                    return r;
                }
                r++;
            }
            return 0;
        }
    }

    /**
     * The NDWrapper flag, captured by both buttons, lets only the first press act, and both
     * buttons are ignored once the activity is finishing. Yes resets the tips so they show again,
     * and No just closes the dialog.
     */
    private static void showTipsDialog(final FragmentActivity activity) {
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(getTipsLabel(activity))
                .setMessage(activity.getString(R.string.dlg_show_tips))
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!activity.isFinishing() && !flag.value) {
                            flag.value = true;
                            dialog.cancel();
                            GApp.sInstance.getUserSettings().resetTips();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!activity.isFinishing() && !flag.value) {
                            flag.value = true;
                            dialog.cancel();
                        }
                    }
                })
                .show();
    }

    /**
     * In the smart edition the literal "PressReader" inside the tips label is replaced with the
     * configured app name.
     */
    protected static String getTipsLabel(FragmentActivity activity) {
        AppConfiguration config = GApp.sInstance.getAppConfiguration();
        return config.isSmartEdition() ?
                activity.getString(R.string.pref_tips).replace("PressReader", config.getAppName()) :
                activity.getString(R.string.pref_tips);
    }

    /**
     * file is where data is stored, baseFile is the volume or directory whose space is measured,
     * title is the row text, and systemDisk marks the default location.
     */
    private static class StorageFileInfo {
        public File file;
        public File baseFile;
        public String title;
        public boolean systemDisk;

        public StorageFileInfo(File file, File baseFile, String title) {
            this.file = file;
            this.baseFile = baseFile;
            this.title = title;
        }

        @Override
        public boolean equals(Object object) {
            // Two entries are equal when any pairing of their file and baseFile is the same
            // directory by sameDirectory. That is why an external files directory and a selected
            // folder inside it are treated as one location.
            if (super.equals(object)) {
                return true;
            }
            StorageFileInfo sfi = (StorageFileInfo) object;
            return sfi != null &&
                    (sameDirectory(file, sfi.file) ||
                            sameDirectory(baseFile, sfi.baseFile) ||
                            sameDirectory(file, sfi.baseFile) ||
                            sameDirectory(baseFile, sfi.file));
        }

        /**
         * Compares absolute path strings as prefixes, so /storage/card and
         * /storage/card/Android/data count as the same. The comparison works in either direction.
         */
        private static boolean sameDirectory(File f1, File f2) {
            return f1.equals(f2) ||
                    f1.getAbsolutePath().startsWith(f2.getAbsolutePath()) ||
                    f2.getAbsolutePath().startsWith(f1.getAbsolutePath());
        }

    }
}
