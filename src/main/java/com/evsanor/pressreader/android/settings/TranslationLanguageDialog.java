/*
 * Lets the user turn automatic translation on or off, pick the target language and tick languages
 * to ignore, all applied to the TranslationLanguages object passed in. The enabled flag and
 * current language are written as soon as they change. Ignored languages are held as flags on the
 * Translation objects and only collected and saved when the dialog is dismissed. After saving, the
 * dismiss is forwarded to the optional public listener so the caller can refresh its display.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import java.util.ArrayList;
import java.util.List;

public class TranslationLanguageDialog extends Dialog {

	private final Context mContext;
	private final TranslationLanguages mTranslationLanguages;
	private final ViewGroup translateLayout;
	private final ListView list;
	/**
	 * Callers assign this field instead of calling setOnDismissListener, which would replace the
	 * dialog's own listener that saves the ignore list.
	 */
	public Listener listener;

	public TranslationLanguageDialog(Context context, TranslationLanguages translationLanguages) {
		super(context);

		mContext = context;
		mTranslationLanguages = translationLanguages;

		setTitle(R.string.autotranslate);
		View view = LayoutInflater.from(context).inflate(R.layout.translate_language, null);

		CheckBox chEnabled = (CheckBox) view.findViewById(R.id.chEnabled);
		translateLayout = (ViewGroup) view.findViewById(R.id.translateLayout);
		Spinner spLanguages = (Spinner) view.findViewById(R.id.spLanguages);
		list = (ListView) view.findViewById(R.id.list);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		// Spinner positions follow the order of getAll(), and the lookups by position below rely
		// on getAll() keeping that order.
		for (TranslationLanguages.Translation item : mTranslationLanguages.getAll()) {
			adapter.add(item.displayName);
		}
		spLanguages.setAdapter(adapter);
		spLanguages.setSelection(mTranslationLanguages.getAll().indexOf(mTranslationLanguages.getCurrent()));
		spLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mTranslationLanguages.setCurrent(mTranslationLanguages.getAll().get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		chEnabled.setChecked(mTranslationLanguages.isEnabled());
		// The spinner and the ignore list sit inside translateLayout, which is hidden while
		// translation is off and toggled together with the checkbox.
		translateLayout.setVisibility(mTranslationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
		chEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTranslationLanguages.setEnabled(isChecked);
				translateLayout.setVisibility(mTranslationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
			}
		});

		IgnoreLanguageAdapter listAdapter = new IgnoreLanguageAdapter(mTranslationLanguages.getAll(), mTranslationLanguages.getIgnoreLanguageList());
		list.setAdapter(listAdapter);

		setContentView(view);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Collects every Translation whose ignore flag is set and saves that list; rows
				// never ticked stay unflagged and are left out.
				List<TranslationLanguages.Translation> translationIgnore = new ArrayList<>();
				List<TranslationLanguages.Translation> ignoreList = ((IgnoreLanguageAdapter)list.getAdapter()).getAllLanguages();
				for (TranslationLanguages.Translation translation : ignoreList) {
					if (translation.mIsIgnored) {
						translationIgnore.add(translation);
					}
				}
				mTranslationLanguages.setIgnoreLanguage(translationIgnore);
				// Called after saving, so a listener reading the TranslationLanguages sees the new
				// ignore list.
				if (listener != null) {
					listener.onDismiss(dialog);
				}
			}
		});
	}


	/**
	 * Wraps the shared Translation objects, marking each one ignored when its ISO name is in the
	 * saved ignore list; the row checkboxes then edit those flags in place.
	 */
	private class IgnoreLanguageAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final List<TranslationLanguages.Translation> mAllLanguageList;

		private IgnoreLanguageAdapter(List<TranslationLanguages.Translation> items, List<String> ignoreLanguageList) {
			mAllLanguageList = items;
			for (TranslationLanguages.Translation l:mAllLanguageList) {
				l.mIsIgnored = ignoreLanguageList.contains(l.name2ISO);
			}
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public List<TranslationLanguages.Translation> getAllLanguages() {
			return mAllLanguageList;
		}

		@Override
		public int getCount() {
			return mAllLanguageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllLanguageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			// A fresh row is inflated on every call, and the checkbox state is set before its
			// listener is attached, so binding a row never writes back to the flag.
			View row = mInflater.inflate(R.layout.text_check_box_row, null);

			final TranslationLanguages.Translation translation = mAllLanguageList.get(position);
			((TextView)row.findViewById(R.id.text)).setText(translation.displayName);

			CheckBox checked = (CheckBox)row.findViewById(R.id.ignored);
			checked.setChecked(translation.mIsIgnored);
			checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					translation.mIsIgnored = checked;
				}
			});

			return row;
		}
	}

	/**
	 * Adds no methods of its own; it gives the public listener field a type whose onDismiss comes
	 * from OnDismissListener.
	 */
	public interface Listener extends OnDismissListener {}
}
