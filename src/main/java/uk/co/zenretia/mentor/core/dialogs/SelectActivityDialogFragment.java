/*
 * A dialog for picking approved external learning activities to attach. The selected UUIDs arrive
 * as a fragment argument and are given to the list adapter, and the same list goes back to the
 * host ISelectActivityDialogListener when Done is pressed. The dialog is shown first and filled in
 * afterwards: onCreateDialog asks ExternalLearningService for the user's activities, and
 * getActivitiesForUserFinished filters them and binds the adapter.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.adapters.SelectActivityAdapter;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningActivitiesListener;
import uk.co.zenretia.mentor.core.interfaces.ISelectActivityDialogListener;
import uk.co.zenretia.mentor.core.services.ExternalLearningService;
import uk.co.zenretia.reachlib.ExternalLearning.ApprovalStatusId;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;

public class SelectActivityDialogFragment extends DialogFragment implements IGetExternalLearningActivitiesListener {

    /**
     * Fetched in onCreateDialog with getInstance for the host activity.
     */
    protected ExternalLearningService externalLearningService;

    private ISelectActivityDialogListener listener;
    /**
     * Rebuilt from each load result and holds only approved activities.
     */
    private ArrayList<ExternalLearningActivity> activities;
    private ListView activitiesListview;
    private SelectActivityAdapter selectActivityAdapter;
    private ArrayList<UUID> selectedActivities;
    private MaterialDialog dialog = null;

    public static final String SELECTED_ACTIVITIES_IDS_KEY = "selectedActivityIds";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present, and the key should hold an ArrayList of UUIDs; the cast
        // is unchecked, and a missing key leaves the selection null.
        selectedActivities = (ArrayList<UUID>) getArguments().getSerializable(SELECTED_ACTIVITIES_IDS_KEY);

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Removes any blur behind the host window before this dialog appears.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_select_activity, null);
        externalLearningService = ExternalLearningService.getInstance(getActivity());
        activitiesListview = (ListView) view.findViewById(R.id.activities_listview);
        // autoDismiss is left at its default, so both buttons close the dialog. Only Done reports
        // the selection; Cancel has no callback, so the host hears nothing.
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.attach_your_activities)
                .titleGravity(GravityEnum.CENTER)
                .customView(view, false)
                .positiveText(R.string.done)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doneButtonPressed();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
                // Loading starts after show, so the list stays empty until the service calls back.
                loadActivities();

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof ISelectActivityDialogListener)) {
            throw new ClassCastException(context.toString() + " must implement LoginListener");
        }

        listener = (ISelectActivityDialogListener) context;
    }

    private void doneButtonPressed(){
        // The adapter toggles this same list, so it holds the selection even if Done is pressed
        // before loading finishes or after the adapter failed to build.
        listener.finishedSelectingActivities(selectedActivities);
    }

    private void loadActivities(){
        // The result comes back through getActivitiesForUserFinished on this fragment.
        externalLearningService.getActivitiesForUser(this, false);
    }

    @Override
    public void getActivitiesForUserFinished(UserExternalLearningActivities userExternalLearningActivities) {
        // A null result leaves the list as it was, with no adapter if this is the first load.
        if (userExternalLearningActivities != null){

            activities = new ArrayList<>();
            for(ExternalLearningActivity activity : userExternalLearningActivities.items) {
                // Only approved items are kept; for example, three items of which one is approved
                // give a list of one.
                if (activity.approvalStatus.id == ApprovalStatusId.APPROVED) {
                    activities.add(activity);
                }
            }

            // Any failure here is printed and swallowed, such as the cast failing when the host is
            // not a BaseActivity. The list then stays empty while the selection stays usable.
            try {
                selectActivityAdapter = new SelectActivityAdapter(activities, selectedActivities, (BaseActivity)getActivity());
                activitiesListview.setAdapter(selectActivityAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
