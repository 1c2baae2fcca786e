package fr.lanrero.lanrero.views;

/**
 * Patient sign-up from a scanned QR card that no patient owns yet (extra "url"): the form of
 * CreateAccountPatientActivity, sending the card's URL as partner code so that the new account
 * takes this card.
 */
public class CreateAccountFromQRCodeActivity extends CreateAccountPatientActivity {
}
