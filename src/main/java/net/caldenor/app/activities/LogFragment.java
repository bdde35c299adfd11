package net.caldenor.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.caldenor.app.core.VpnStatus;

/**
 * The app's log, newest line last; lines are added as they are logged.
 */
public class LogFragment extends Fragment implements VpnStatus.LogListener {
    /**
     * SimpleDateFormat is not thread-safe; here it is only used on the UI thread.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA);
    private ArrayAdapter<String> mLogAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The list always scrolls to the newest line as lines are added.
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mLogAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // Lines already buffered are shown first. The listener then receives only the lines logged
        // from here on.
        for (VpnStatus.LogItem item : VpnStatus.getlogbuffer())
            mLogAdapter.add(format(item));
        list.setAdapter(mLogAdapter);
        VpnStatus.addLogListener(this);
        return list;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops log lines from reaching an adapter whose view is gone.
        VpnStatus.removeLogListener(this);
        super.onDestroyView();
    }

    private String format(VpnStatus.LogItem item) {
        return mTimeFormat.format(item.getLogtime()) + " " + item.getString(getActivity());
    }

    @Override
    public void newLog(final VpnStatus.LogItem logItem) {
        final Activity activity = getActivity();
        // newLog may arrive on any thread. Once the fragment has left its activity the line is
        // dropped, and otherwise it is added on the UI thread.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogAdapter.add(format(logItem));
            }
        });
    }
}
