package app.social;

import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResult;
import com.ralnevan.android.iab.a_2;
import com.ralnevan.android.social.common.Service;

/**
 * Routes a billing result to the matching dashboard page, or just dismisses the dialog.
 */
public class BillingResultHandler extends RalnevanBillingResult.b_2 {

	public final Service.OnDialogComplete dialogComplete;

	public BillingResultHandler(Service.OnDialogComplete dialogComplete) {
		super();
		this.dialogComplete = dialogComplete;
	}

	@Override
	public void a(RalnevanBillingResult result) {
		switch (result.b) {
			case SUCCEED:
				DialogLauncher.openDashboardPath(a_2.b(), dialogComplete);
				break;
			case ALREADY_PROCESSED:
				if (result.a == 400) {
					DialogLauncher.openDashboard(dialogComplete);
				} else {
					DialogLauncher.openDashboardPath(a_2.a(), dialogComplete);
				}
				break;
			case FAILED:
				// For this code no dashboard page is opened; only the dismiss callback runs, if
				// one was given.
				if (result.a == -1012) {
					if (dialogComplete != null){
						dialogComplete.onDismiss();
					}
				} else {
					DialogLauncher.openDashboardPath(a_2.a(result.a), dialogComplete);
				}
				break;
			default:
				break;
		}
		// The observer is removed after every result, including unmatched ones, so each result is
		// handled once.
		RalnevanBillingLifecycle.getInstance().billingResultPublisher.deleteObserver(DialogLauncher.billingObserver);
	}
}
