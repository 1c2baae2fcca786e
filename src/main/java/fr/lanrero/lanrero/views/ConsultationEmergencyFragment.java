/*
 * Shows one patient's emergency summary (identity, age, sex, photo, size and weight, blood data,
 * pregnancy, counts of health records and emergency contacts) in one of three eVisibility modes
 * chosen at creation. onCreate reads the mode from the arguments, and onCreateView binds every
 * view before calling loadItems, which pulls all data for that mode from the EmergencyManager
 * singleton and fills the views. Tapping a contact opens a call confirmation; in EMERGENCY mode a
 * dialog showing the stored location comes first. Both dialogs answer through
 * onDialogPositiveClick, which tells them apart by tag. The health-record cards and the two
 * buttons start other activities and pass the same mode on.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.ConsultationEmergencyContactAdapter;
import fr.lanrero.lanrero.adapters.EmergencyContactItem;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.utils.CountryCodes.BloodGroup;
import fr.lanrero.lanrero.utils.CountryCodes.ImcCategory;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConsultationEmergencyFragment extends BasePermissionFragment implements View.OnClickListener,
        FlexibleAdapter.OnItemClickListener, AlertDialogFragment.ConfirmDialogListener {
    /**
     * The display mode decides which data EmergencyManager returns, how the title is built,
     * whether the buttons and contact list show and whether a confirmed call dials. It stays
     * PUBLIC when the fragment has no arguments.
     */
    private eVisibility visibility = eVisibility.PUBLIC;
    private TextView distinguishText;
    private TextView ageText;
    private TextView sexText;
    private CircleImageView profileImage;
    private TextView imcEmptyText;
    private View imcGradientView;
    private TextView sizeText;
    private TextView weightText;
    private TextView updateSizeWeightText;
    private TextView bloodGroupText;
    private TextView organDonorText;
    private TextView bloodTransfusionText;
    private TextView imcText;
    private CardView diseasesCard;
    private TextView diseasesCountText;
    private CardView allergiesCard;
    private TextView allergiesCountText;
    private CardView treatmentsCard;
    private TextView treatmentsCountText;
    private CardView transplantsCard;
    private TextView transplantsCountText;
    private CardView vaccineCard;
    private TextView vaccineCountText;
    private CardView historyCard;
    private TextView historyCountText;
    private TextView emergencyContactText;
    private RecyclerView contactRecycler;
    private ConsultationEmergencyContactAdapter contactAdapter;
    private TextView pregnancyTitleText;
    private TextView pregnancyText;
    private TextView amenorrheaTitleText;
    private TextView amenorrheaWeekText;
    private Button consultationButton;
    private Button emergencyCardButton;

    /**
     * Stores the mode as its ordinal under PARAM_EVISIBILITY, which survives fragment recreation;
     * onCreate turns the ordinal back into the enum.
     */
    public static ConsultationEmergencyFragment newInstance(eVisibility visibility) {
        ConsultationEmergencyFragment fragment = new ConsultationEmergencyFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_EVISIBILITY", visibility.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the contact tapped last in the list. onItemClick sets it, and the call dialog reads it
     * both when it is built and when it is confirmed, so it must be set before either dialog
     * appears.
     */
    private EmergencyContact selectedContact;

    /**
     * Asks whether to call the selected contact, named as last name then first name. The negative
     * button reads "no" and the positive "yes". Setting this fragment as target sends the answer
     * to onDialogPositiveClick, which recognizes it by the TAG_DIALOG_LAUNCH_CALL tag.
     */
    private void showCallConfirmDialog() {
        AlertDialogFragment confirmDialog = AlertDialogFragment.newInstance(R.style.DialogTheme, true,
                getString(R.string.alert_title_launch_patient_call),
                getString(R.string.alert_msg_launch_patient_call, selectedContact.getLastName() + " " + selectedContact.getFirstName()),
                null, getString(R.string.no), getString(R.string.yes));
        confirmDialog.setTargetFragment(this, 0);
        confirmDialog.show(getFragmentManager(), "TAG_DIALOG_LAUNCH_CALL");
    }

    /**
     * Dismissing or cancelling either dialog needs no action; only onDialogPositiveClick reacts.
     */
    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The visibility arrives as an enum ordinal, so reordering the eVisibility constants
            // changes which screen a saved or pending argument maps to. An absent key falls back
            // to PUBLIC.
            visibility = eVisibility.values()[getArguments().getInt("PARAM_EVISIBILITY", eVisibility.PUBLIC.ordinal())];
        }
    }

    /**
     * Inflates the layout and keeps a reference to each view so loadItems and onClick can use them
     * later. The six health cards and both buttons send their clicks to onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consultation_patient_emergency, container, false);

        distinguishText = view.findViewById(R.id.txtDistinguish);
        ageText = view.findViewById(R.id.txtAge);
        sexText = view.findViewById(R.id.txtSex);
        profileImage = view.findViewById(R.id.imgProfil);
        imcEmptyText = view.findViewById(R.id.txtImcEmpty);
        imcGradientView = view.findViewById(R.id.viewImcGradient);
        sizeText = view.findViewById(R.id.txtSize);
        weightText = view.findViewById(R.id.txtWeight);
        updateSizeWeightText = view.findViewById(R.id.txtUpdateSizeWeight);
        bloodGroupText = view.findViewById(R.id.txtBloodGroup);
        organDonorText = view.findViewById(R.id.txtOrganDonor);
        bloodTransfusionText = view.findViewById(R.id.txtBloodTransfusion);
        imcText = view.findViewById(R.id.txtImc);
        diseasesCard = view.findViewById(R.id.cardDiseases);
        diseasesCard.setOnClickListener(this);
        diseasesCountText = view.findViewById(R.id.txtDiseasesCount);
        allergiesCard = view.findViewById(R.id.cardAllergies);
        allergiesCard.setOnClickListener(this);
        allergiesCountText = view.findViewById(R.id.txtAllergiesCount);
        treatmentsCard = view.findViewById(R.id.cardTreatments);
        treatmentsCard.setOnClickListener(this);
        treatmentsCountText = view.findViewById(R.id.txtTreatmentsCount);
        transplantsCard = view.findViewById(R.id.cardTransplants);
        transplantsCard.setOnClickListener(this);
        transplantsCountText = view.findViewById(R.id.txtTransplantsCount);
        vaccineCard = view.findViewById(R.id.cardVaccine);
        vaccineCard.setOnClickListener(this);
        vaccineCountText = view.findViewById(R.id.txtVaccineCount);
        historyCard = view.findViewById(R.id.cardHistory);
        historyCard.setOnClickListener(this);
        historyCountText = view.findViewById(R.id.txtHistoryCount);
        emergencyContactText = view.findViewById(R.id.txtEmergencyContact);
        contactRecycler = view.findViewById(R.id.recycler);
        // Contacts are laid out two per row, and setHasFixedSize(false) lets the list change size
        // as its content changes.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        contactRecycler.setLayoutManager(layoutManager);
        contactRecycler.setHasFixedSize(false);
        contactRecycler.setItemAnimator(new DefaultItemAnimator());
        pregnancyTitleText = view.findViewById(R.id.txtTitlePregnancy);
        pregnancyText = view.findViewById(R.id.txtPregnancy);
        amenorrheaTitleText = view.findViewById(R.id.txtTitleAmenorrheaWeek);
        amenorrheaWeekText = view.findViewById(R.id.txtAmenorrheaWeek);
        consultationButton = view.findViewById(R.id.btnConsultation);
        consultationButton.setOnClickListener(this);
        emergencyCardButton = view.findViewById(R.id.btnEmergencyCard);
        emergencyCardButton.setOnClickListener(this);

        // This must run after every view field is bound, because loadItems writes to them.
        loadItems();

        TextView watermarkText = view.findViewById(R.id.txtWatermarking);
        AppUtils.applyWatermark(watermarkText);

        return view;
    }

    /**
     * Runs when a contact is tapped. The location dialog appears only in EMERGENCY mode, only when
     * EmergencyManager holds emergency info, and only when that info yields non-blank text. In
     * every other case the call confirmation opens directly.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        // The contact is kept in a field because the call dialog is confirmed later, in
        // onDialogPositiveClick.
        selectedContact = contactAdapter.getItem(position).getContact();
        if (visibility.equals(eVisibility.EMERGENCY) && EmergencyManager.getInstance().getEmergencyInfo() != null) {
            // Builds the location from whichever parts are non-null. Address A, postal code P and
            // city C give "A\nP C"; with only the city set the text is " C". The trim test below
            // skips the dialog when all parts are null or blank.
            StringBuilder sb = new StringBuilder("");
            if (EmergencyManager.getInstance().getEmergencyInfo().getAddress() != null)
                sb.append(EmergencyManager.getInstance().getEmergencyInfo().getAddress());
            if (EmergencyManager.getInstance().getEmergencyInfo().getPostalCode() != null)
                sb.append("\n").append(EmergencyManager.getInstance().getEmergencyInfo().getPostalCode());
            if (EmergencyManager.getInstance().getEmergencyInfo().getCity() != null)
                sb.append(" ").append(EmergencyManager.getInstance().getEmergencyInfo().getCity());
            if (!sb.toString().trim().isEmpty()) {
                // This dialog has only an OK button. Its positive click opens the call
                // confirmation, so the user is still asked about the call after reading the
                // location.
                AlertDialogFragment confirmDialog = AlertDialogFragment.newInstance(R.style.DialogTheme, true,
                        getString(R.string.alert_title_current_location), sb.toString(),
                        null, null, getString(R.string.btn_ok));
                confirmDialog.setTargetFragment(this, 0);
                confirmDialog.show(getFragmentManager(), "TAG_DIALOG_CURRENT_LOCATION");
                return false;
            }
        }
        showCallConfirmDialog();
        return false;
    }

    /**
     * Dispatches on the dialog tag. OK on the location dialog leads to the call confirmation.
     * "Yes" on the call dialog opens the dialer prefilled with "tel:" and the contact's phone;
     * ACTION_DIAL does not place the call by itself. The switch has no PRIVATE case, so nothing is
     * dialed in that mode, which also hides the contact list.
     */
    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        if (dialog.getTag().equals("TAG_DIALOG_CURRENT_LOCATION")) {
            showCallConfirmDialog();
        } else if (dialog.getTag().equals("TAG_DIALOG_LAUNCH_CALL")) {
            String phoneNumber;
            switch (visibility) {
                case PUBLIC:
                case EMERGENCY:
                    phoneNumber = selectedContact.getPhone();
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialIntent);
                    break;
            }
        }
    }

    /**
     * Nothing is done here; the views are filled by loadItems, which onCreateView calls.
     */
    @Override
    public void onDataReady() {

    }

    /**
     * Reads everything for the current mode from EmergencyManager and fills the views bound in
     * onCreateView. Without a patient it returns before touching any view, so the layout defaults
     * and the activity's call button stay as they were. size() is called directly on each list
     * getter's result, so those getters must return non-null lists.
     */
    @Override
    protected void loadItems() {
        Patient patient = EmergencyManager.getInstance().getPatient(visibility);
        if (patient == null) return;
        ((ConsultationActivity) getActivity()).updateCallButton(true);
        ProfilePhoto photo = EmergencyManager.getInstance().getPhoto(visibility);
        List<EmergencyContact> contacts = EmergencyManager.getInstance().getContacts(visibility);
        Imc imc = EmergencyManager.getInstance().getImc(visibility);
        int diseasesCount = EmergencyManager.getInstance().getDiseases(visibility).size();
        int allergiesCount = EmergencyManager.getInstance().getAllergies(visibility).size();
        int treatmentsCount = EmergencyManager.getInstance().getTreatments(visibility).size();
        int transplantsCount = EmergencyManager.getInstance().getTransplants(visibility).size();
        int vaccineCount = EmergencyManager.getInstance().getVaccines(visibility).size();
        int historyCount = EmergencyManager.getInstance().getHistories(visibility).size();

        // Sets things per mode. PUBLIC shows the first name with the last initial and both
        // buttons. EMERGENCY shows the full name without buttons. Both of these show the contacts.
        // PRIVATE shows the full name and hides the buttons and the whole contact section, so
        // contactAdapter is not created in that mode.
        switch (visibility) {
            case PUBLIC:
                // A last name starting with K gives the title "<first name> K.".
                getActivity().setTitle(patient.getFirstName() + " " + patient.getLastName().substring(0, 1) + '.');
                consultationButton.setVisibility(View.VISIBLE);
                emergencyCardButton.setVisibility(View.VISIBLE);
                emergencyContactText.setVisibility(View.VISIBLE);
                contactRecycler.setVisibility(View.VISIBLE);
                List<EmergencyContactItem> publicItems = new ArrayList<>();
                for (EmergencyContact contact : contacts) {
                    publicItems.add(new EmergencyContactItem(contact));
                }
                // The adapter takes this fragment as its click listener, which is how taps reach
                // onItemClick. When there are no contacts the section header is hidden, while the
                // empty list itself stays VISIBLE.
                contactAdapter = new ConsultationEmergencyContactAdapter(publicItems, this);
                contactRecycler.setAdapter(contactAdapter);
                if (contactAdapter.getItemCount() == 0) {
                    emergencyContactText.setVisibility(View.GONE);
                } else {
                    emergencyContactText.setVisibility(View.VISIBLE);
                }

                break;
            case EMERGENCY:
                getActivity().setTitle(patient.getFirstName() + " " + patient.getLastName());
                consultationButton.setVisibility(View.GONE);
                emergencyCardButton.setVisibility(View.GONE);
                emergencyContactText.setVisibility(View.VISIBLE);
                contactRecycler.setVisibility(View.VISIBLE);

                List<EmergencyContactItem> emergencyItems = new ArrayList<>();
                for (EmergencyContact contact : contacts) {
                    emergencyItems.add(new EmergencyContactItem(contact));
                }
                contactAdapter = new ConsultationEmergencyContactAdapter(emergencyItems, this);
                contactRecycler.setAdapter(contactAdapter);
                if (contactAdapter.getItemCount() == 0) {
                    emergencyContactText.setVisibility(View.GONE);
                } else {
                    emergencyContactText.setVisibility(View.VISIBLE);
                }

                break;
            case PRIVATE:
                getActivity().setTitle(patient.getFirstName() + " " + patient.getLastName());
                consultationButton.setVisibility(View.GONE);
                emergencyCardButton.setVisibility(View.GONE);
                contactRecycler.setVisibility(View.GONE);
                emergencyContactText.setVisibility(View.GONE);
                break;
        }

        // A distinguish id of 0 means none, and the text view keeps its layout content. When the
        // body id is non-zero, the body name goes on a second line. getName is called directly on
        // each lookup, so the reference data must hold every non-zero id used here.
        if (patient.getDistinguishId() != 0) {
            String distinguishName = ReferenceDataManager.getInstance().getDistinguish(patient.getDistinguishId()).getName();
            String distinguishText = distinguishName;
            if (patient.getBodyId() != 0) {
                distinguishText = distinguishText + "\n" + ReferenceDataManager.getInstance().getBody(patient.getBodyId()).getName();
            }
            this.distinguishText.setText(distinguishText);
        }

        // parseDate's result is treated as seconds. Multiplying by 1000L turns it into
        // milliseconds using long arithmetic, so large values do not overflow an int. The age is
        // then formatted from that birth date.
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(DateFormatter.parseDate(patient.getBirthDate()) * 1000L);
        ageText.setText(DateFormatter.formatAge(getContext(), birth));

        // A sex value outside these three cases leaves the text as the layout has it.
        switch (ValidationUtils.labelToSex(patient.getGender())) {
            case SEX_M:
                sexText.setText(R.string.sex_m);
                break;
            case SEX_F:
                sexText.setText(R.string.sex_f);
                break;
            case SEX_NEUTRAL:
                sexText.setText(R.string.sex_neutral);
                break;
        }

        // The photo is drawn only when it has file bytes, and its stored rotation is applied while
        // drawing.
        if (photo != null && photo.getFile() != null) {
            AppUtils.setImageBytesWithRotation(profileImage, photo.getFile(), photo.getRotation());
        }

        // displayData decides whether the four pregnancy rows show. Without IMC data the empty
        // message shows, the gradient becomes INVISIBLE (it keeps its space) and the pregnancy
        // rows are hidden.
        boolean displayData;
        if (imc == null) {
            imcEmptyText.setVisibility(View.VISIBLE);
            imcGradientView.setVisibility(View.INVISIBLE);
            displayData = false;
        } else {
            imcEmptyText.setVisibility(View.GONE);
            imcGradientView.setVisibility(View.VISIBLE);
            sizeText.setText(getString(R.string.size, imc.getSizeCm()));
            weightText.setText(getString(R.string.weight, imc.getWeightKg()));
            updateSizeWeightText.setText(DateFormatter.formatDate(imc.getSizeWeightTimestamp()));
            // An UNKNOWN code is replaced by its display label; any other code is shown as stored.
            // equals is called on the blood group, so it must be non-null.
            String bloodGroup = imc.getBloodGroup();
            if (bloodGroup.equals(BloodGroup.UNKNOWN.code)) bloodGroup = BloodGroup.UNKNOWN.label;
            bloodGroupText.setText(bloodGroup);
            organDonorText.setText(imc.isOrganDonor() ? R.string.yes : R.string.no);
            bloodTransfusionText.setText(imc.isBloodTransfusion() ? R.string.yes : R.string.no);
            // The category derived from the IMC value sets both the label under the number and the
            // text colour.
            ImcCategory category = ImcCategory.fromImc(imc.getImc());
            imcText.setText(imc.getImc() + "\n" + getString(category.labelRes));
            imcText.setTextColor(ContextCompat.getColor(getContext(), category.colorRes));
            // The pregnancy texts are filled only for a non-male patient flagged as pregnant. Rows
            // made visible below therefore always show this patient's values.
            if ((ValidationUtils.labelToSex(patient.getGender()) != ValidationUtils.Sex.SEX_M) && imc.isPregnancy()) {
                pregnancyText.setText(getString(R.string.fetuses_count, imc.getFetusesCount()));
                amenorrheaWeekText.setText(getString(R.string.amenorrhea_week_count, imc.getAmenorrheaWeek()));
            }
            // imc is non-null in this branch, so the rows show exactly when the patient is not
            // male and is pregnant. For example, a female patient who is not pregnant gives false,
            // and a neutral patient who is pregnant gives true.
            if ((ValidationUtils.labelToSex(patient.getGender()) != ValidationUtils.Sex.SEX_M
                    && (imc == null || (imc != null && imc.isPregnancy())))) {
                displayData = true;
            } else {
                displayData = false;
            }
        }
        pregnancyTitleText.setVisibility(displayData ? View.VISIBLE : View.GONE);
        pregnancyText.setVisibility(displayData ? View.VISIBLE : View.GONE);
        amenorrheaTitleText.setVisibility(displayData ? View.VISIBLE : View.GONE);
        amenorrheaWeekText.setVisibility(displayData ? View.VISIBLE : View.GONE);

        // Each card shows its count and is disabled at zero. A disabled view does not pass clicks
        // to onClick, so an empty category cannot be opened.
        diseasesCountText.setText(getString(R.string.emergency_health_counter, diseasesCount));
        diseasesCard.setEnabled(diseasesCount != 0);
        allergiesCountText.setText(getString(R.string.emergency_health_counter, allergiesCount));
        allergiesCard.setEnabled(allergiesCount != 0);
        treatmentsCountText.setText(getString(R.string.emergency_health_counter, treatmentsCount));
        treatmentsCard.setEnabled(treatmentsCount != 0);
        transplantsCountText.setText(getString(R.string.emergency_health_counter, transplantsCount));
        transplantsCard.setEnabled(transplantsCount != 0);
        vaccineCountText.setText(getString(R.string.emergency_health_counter, vaccineCount));
        vaccineCard.setEnabled(vaccineCount != 0);
        historyCountText.setText(getString(R.string.emergency_health_counter, historyCount));
        historyCard.setEnabled(historyCount != 0);
    }

    /**
     * Request code 115 matches the one the consultation button uses in onClick. Only RESULT_OK
     * from that login screen goes on to the access-code screen; any other result leaves the user
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the login screen opened by the consultation button
        if (requestCode == 115
                && resultCode == Activity.RESULT_OK) {
            Intent requestCodeIntent = new Intent(getActivity(), RequestAccessCodeActivity.class);
            startActivity(requestCodeIntent);
        }
    }

    /**
     * The two buttons start their screens and return at once. Each card builds an intent and then
     * breaks to the shared lines at the end. Any other id returns without starting anything.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnConsultation:
                // With no logged-in user, the login screen opens for a result with a flag marking
                // that the login comes before a consultation. onActivityResult then opens the
                // access-code screen on success. With a user, the access-code screen opens
                // directly.
                if (UserSessionManager.getInstance().getCurrentUser() == null) {
                    Intent connectionIntent = new Intent(getActivity(), ConnectionActivity.class);
                    connectionIntent.putExtra("EXTRA_CONNECT_BEFORE_CONSULTATION", true);
                    startActivityForResult(connectionIntent, 115);
                    return;
                }
                intent = new Intent(getActivity(), RequestAccessCodeActivity.class);
                startActivity(intent);
                return;
            case R.id.btnEmergencyCard:
                intent = new Intent(getActivity(), RequestEmergencyInfoActivity.class);
                startActivity(intent);
                return;
            case R.id.cardDiseases:
                intent = new Intent(getActivity(), DiseasesEditActivity.class);
                break;
            case R.id.cardAllergies:
                intent = new Intent(getActivity(), AllergiesEditActivity.class);
                break;
            case R.id.cardTreatments:
                intent = new Intent(getActivity(), TreatmentsEditActivity.class);
                break;
            case R.id.cardTransplants:
                intent = new Intent(getActivity(), TransplantsEditActivity.class);
                break;
            case R.id.cardVaccine:
                intent = new Intent(getActivity(), VaccinesEditActivity.class);
                break;
            case R.id.cardHistory:
                intent = new Intent(getActivity(), HistoriesEditActivity.class);
                break;
            default:
                return;
        }
        // Every card screen opens in consultation mode. The mode is sent as an ordinal under
        // EXTRA_EVISIBILITY, the same encoding as the fragment's own argument, so the receiving
        // screen must decode it by position in eVisibility.
        intent.putExtra("EXTRA_CONSULTATION_MODE", true);
        intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
        startActivity(intent);
    }
}
