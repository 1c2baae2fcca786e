/*
 * Shows the patient's emergency health summary: visibility icon, size and weight, blood group,
 * organ donor and transfusion flags, IMC value with its category, pregnancy details, and counters
 * for six health record lists. Each card opens an edit screen. onCreateView binds every view
 * field, registers this fragment as the cards' click listener and then calls loadItems. loadItems
 * reads the current user from UserSessionManager and the health data from EmergencyHealthManager,
 * and writes them into those views. onClick starts each editor with its own request code, and
 * onActivityResult calls loadItems again when one of those codes returns RESULT_OK, so the screen
 * is refreshed from the managers and not from the returned Intent.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.ValidationUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EmergencyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EmergencyFragment extends BasePermissionFragment implements View.OnClickListener {
  /**
   * The session's current user, cast to Patient in loadItems; its gender decides whether the
   * pregnancy rows apply.
   */
  private Patient patient;
  /**
   * The emergency IMC record from EmergencyHealthManager; it may be null, in which case loadItems
   * leaves the detail views as they are.
   */
  private Imc imc;

  private ImageView visibilityImage;
  private TextView sizeText;
  private TextView weightText;
  private TextView sizeWeightUpdatedText;
  private TextView bloodGroupText;
  private TextView organDonorText;
  private TextView bloodTransfusionText;
  private TextView imcText;

  private TextView pregnancyTitleText;
  private TextView pregnancyText;
  private TextView amenorrheaTitleText;
  private TextView amenorrheaText;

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

  public EmergencyFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment EmergencyFragment.
   */
  public static EmergencyFragment newInstance() {
    // Takes no arguments, so there is no Bundle to restore; all content comes from the manager
    // singletons in loadItems.
    return new EmergencyFragment();
  }

  /**
   * Empty here; this screen is filled by loadItems from onCreateView and onActivityResult.
   */
  @Override
  public void onDataReady() {

  }

  @Override
  protected void loadItems() {
    // The cast assumes the logged-in user is a Patient; gender is read from it further down
    // whether or not an IMC record exists.
    this.patient = (Patient)UserSessionManager.getInstance().getCurrentUser();
    this.imc = EmergencyHealthManager.getInstance().getImc();

    // With no IMC record, the size, weight, blood group, donor, transfusion and IMC views keep
    // their layout text.
    if (this.imc != null) {
      // Maps the record's visibility id to one of three red icons; a value outside PUBLIC,
      // EMERGENCY and PRIVATE leaves the image unchanged.
      switch (ReferenceDataManager.getInstance().getVisibilityById(this.imc.getVisibilityId())) {
        case PUBLIC:
          this.visibilityImage.setImageResource(R.drawable.public_rouge);
          break;

        case EMERGENCY:
          this.visibilityImage.setImageResource(R.drawable.urgence_rouge);
          break;

        case PRIVATE:
          this.visibilityImage.setImageResource(R.drawable.prive_rouge);
          break;
      }

      this.sizeText.setText(getString(R.string.size, imc.getSizeCm()));
      this.weightText.setText(getString(R.string.weight, imc.getWeightKg()));
      this.sizeWeightUpdatedText.setText(DateFormatter.formatDate(imc.getSizeWeightTimestamp()));
      String bloodGroup = this.imc.getBloodGroup();
      // The stored unknown code is replaced by its readable label before display; getBloodGroup
      // must not be null, since equals is called on it.
      if (bloodGroup.equals(CountryCodes.BloodGroup.UNKNOWN.code)) {
        bloodGroup = CountryCodes.BloodGroup.UNKNOWN.label;
      }
      this.bloodGroupText.setText(bloodGroup);
      this.organDonorText.setText(this.imc.isOrganDonor() ? R.string.yes : R.string.no);
      this.bloodTransfusionText.setText(this.imc.isBloodTransfusion() ? R.string.yes : R.string.no);
      // The category is derived from the IMC value, and the text shows the value, a line break,
      // then the category label, in the category's color.
      CountryCodes.ImcCategory imcCategory = CountryCodes.ImcCategory.fromImc(this.imc.getImc());
      this.imcText.setText(this.imc.getImc() + "\n" + getString(imcCategory.labelRes));
      this.imcText.setTextColor(ContextCompat.getColor(getContext(), imcCategory.colorRes));

      // Anyone whose gender label does not map to SEX_M is treated as possibly pregnant; fetus
      // count and amenorrhea week are filled only when the record says pregnant.
      if (ValidationUtils.labelToSex(patient.getGender()) != ValidationUtils.Sex.SEX_M) {
        if (this.imc.isPregnancy()) {
          this.pregnancyText.setText(getString(R.string.fetuses_count, this.imc.getFetusesCount()));
          this.amenorrheaText.setText(getString(R.string.amenorrhea_week_count, this.imc.getAmenorrheaWeek()));
        }
      }
    }

    // Pregnancy rows are shown for a non-male patient when there is no IMC record, so they keep
    // their layout text, or when the record is flagged pregnant. Male patients and non-pregnant
    // records hide all four rows.
    if ((ValidationUtils.labelToSex(patient.getGender()) != ValidationUtils.Sex.SEX_M) && (this.imc == null || (this.imc != null && this.imc.isPregnancy()))) {
      this.pregnancyTitleText.setVisibility(View.VISIBLE);
      this.pregnancyText.setVisibility(View.VISIBLE);
      this.amenorrheaTitleText.setVisibility(View.VISIBLE);
      this.amenorrheaText.setVisibility(View.VISIBLE);
    }
    else {
      this.pregnancyTitleText.setVisibility(View.GONE);
      this.pregnancyText.setVisibility(View.GONE);
      this.amenorrheaTitleText.setVisibility(View.GONE);
      this.amenorrheaText.setVisibility(View.GONE);
    }


    // Each of the six counters follows the same rule: hidden when the manager's list is empty,
    // otherwise shown with the count, for example 3 diseases gives the counter string formatted
    // with 3.
    int countDiseases = EmergencyHealthManager.getInstance().getDiseases().size();
    if (countDiseases == 0) {
      diseasesCountText.setVisibility(View.GONE);
    }
    else {
      diseasesCountText.setVisibility(View.VISIBLE);
      diseasesCountText.setText(getString(R.string.emergency_health_counter, countDiseases));
    }

    int countAllergies = EmergencyHealthManager.getInstance().getAllergies().size();
    if (countAllergies == 0) {
      allergiesCountText.setVisibility(View.GONE);
    }
    else {
      allergiesCountText.setVisibility(View.VISIBLE);
      allergiesCountText.setText(getString(R.string.emergency_health_counter, countAllergies));
    }

    int countTreatments = EmergencyHealthManager.getInstance().getTreatments().size();
    if (countTreatments == 0) {
      treatmentsCountText.setVisibility(View.GONE);
    }
    else {
      treatmentsCountText.setVisibility(View.VISIBLE);
      treatmentsCountText.setText(getString(R.string.emergency_health_counter, countTreatments));
    }

    int countTransplants = EmergencyHealthManager.getInstance().getTransplants().size();
    if (countTransplants == 0) {
      transplantsCountText.setVisibility(View.GONE);
    }
    else {
      transplantsCountText.setVisibility(View.VISIBLE);
      transplantsCountText.setText(getString(R.string.emergency_health_counter, countTransplants));
    }

    int countVaccine = EmergencyHealthManager.getInstance().getVaccines().size();
    if (countVaccine == 0) {
      vaccineCountText.setVisibility(View.GONE);
    }
    else {
      vaccineCountText.setVisibility(View.VISIBLE);
      vaccineCountText.setText(getString(R.string.emergency_health_counter, countVaccine));
    }

    int countHistory = EmergencyHealthManager.getInstance().getHistories().size();
    if (countHistory == 0) {
      historyCountText.setVisibility(View.GONE);
    }
    else {
      historyCountText.setVisibility(View.VISIBLE);
      historyCountText.setText(getString(R.string.emergency_health_counter, countHistory));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // These codes match the ones used in onClick: 105 for IMC, 106 to 110 for diseases, allergies,
    // treatments, transplants and vaccines, and 116 for history. Cancelled results leave the
    // screen unchanged.
    if ((requestCode == 105 || requestCode == 106
        || requestCode == 107 || requestCode == 108
        || requestCode == 109 || requestCode == 110
        || requestCode == 116) && resultCode == Activity.RESULT_OK) {
      loadItems();
    }
  }

  @Override
  public void onClick(View v) {
    // Each card id starts its own editor with the request code that onActivityResult listens for.
    Intent intent = null;

    switch (v.getId()) {
      case R.id.cardImc:
        intent = new Intent(getActivity(), ImcAddOrEditActivity.class);
        // The current record, possibly null, is passed so the IMC editor can prefill it.
        intent.putExtra("EXTRA_IMC", this.imc);
        startActivityForResult(intent, 105);
        break;

      case R.id.cardDiseases:
        intent = new Intent(getActivity(), DiseasesEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 106);
        break;

      case R.id.cardAllergies:
        intent = new Intent(getActivity(), AllergiesEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 107);
        break;

      case R.id.cardTreatments:
        intent = new Intent(getActivity(), TreatmentsEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 108);
        break;

      case R.id.cardTransplants:
        intent = new Intent(getActivity(), TransplantsEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 109);
        break;

      case R.id.cardVaccine:
        intent = new Intent(getActivity(), VaccinesEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 110);
        break;

      case R.id.cardHistory:
        intent = new Intent(getActivity(), HistoriesEditActivity.class);
        intent.putExtra("EXTRA_CONSULTATION_MODE", false);
        startActivityForResult(intent, 116);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // All view fields must be bound before loadItems runs, because loadItems writes to them
    // directly.
    View view = inflater.inflate(R.layout.fragment_patient_emergency, container, false);

    ((HomePatientActivity)getActivity()).showToolbarTitle(R.string.home_patient_bottom_nav_emergency);

    // The IMC card is not kept as a field; it only needs its click listener.
    CardView cardImc = view.findViewById(R.id.cardImc);
    cardImc.setOnClickListener(this);
    this.visibilityImage = view.findViewById(R.id.imgVisibility);
    this.sizeText = view.findViewById(R.id.txtSize);
    this.weightText = view.findViewById(R.id.txtWeight);
    this.sizeWeightUpdatedText = view.findViewById(R.id.txtUpdateSizeWeight);
    this.bloodGroupText = view.findViewById(R.id.txtBloodGroup);
    this.organDonorText = view.findViewById(R.id.txtOrganDonor);
    this.bloodTransfusionText = view.findViewById(R.id.txtBloodTransfusion);
    this.imcText = view.findViewById(R.id.txtImc);

    this.diseasesCard = view.findViewById(R.id.cardDiseases);
    this.diseasesCard.setOnClickListener(this);
    this.diseasesCountText = view.findViewById(R.id.txtDiseasesCount);

    this.allergiesCard = view.findViewById(R.id.cardAllergies);
    this.allergiesCard.setOnClickListener(this);
    this.allergiesCountText = view.findViewById(R.id.txtAllergiesCount);

    this.treatmentsCard = view.findViewById(R.id.cardTreatments);
    this.treatmentsCard.setOnClickListener(this);
    this.treatmentsCountText = view.findViewById(R.id.txtTreatmentsCount);

    this.transplantsCard = view.findViewById(R.id.cardTransplants);
    this.transplantsCard.setOnClickListener(this);
    this.transplantsCountText = view.findViewById(R.id.txtTransplantsCount);

    this.vaccineCard = view.findViewById(R.id.cardVaccine);
    this.vaccineCard.setOnClickListener(this);
    this.vaccineCountText = view.findViewById(R.id.txtVaccineCount);

    this.historyCard = view.findViewById(R.id.cardHistory);
    this.historyCard.setOnClickListener(this);
    this.historyCountText = view.findViewById(R.id.txtHistoryCount);

    this.pregnancyTitleText = view.findViewById(R.id.txtTitlePregnancy);
    this.pregnancyText = view.findViewById(R.id.txtPregnancy);
    this.amenorrheaTitleText = view.findViewById(R.id.txtTitleAmenorrheaWeek);
    this.amenorrheaText = view.findViewById(R.id.txtAmenorrheaWeek);



    // Runs after every view field above is bound.
    loadItems();

    // The watermark view is looked up and styled here, separately from loadItems, so it is applied
    // once per view creation.
    AppUtils.applyWatermark((TextView)view.findViewById(R.id.txtWatermarking));

    return view;
  }
}
