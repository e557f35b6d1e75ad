/*
 * Maps a billing result to the dashboard page that should follow it. The result's status picks a
 * server path, DialogLauncher opens that path, and the stored dialogComplete callback is told when
 * the page is dismissed. After the switch, the observer held in DialogLauncher.billingObserver is
 * removed from the billing lifecycle's result publisher.
 */
package app.social;

import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResult;
import com.ralnevan.android.iab.RalnevanBillingRepository;
import com.ralnevan.android.social.common.Service;

public class BillingResultHandler extends RalnevanBillingResult.ResultObserver {

	public final Service.OnDialogComplete dialogComplete;

	public BillingResultHandler(Service.OnDialogComplete dialogComplete) {
		super();
		this.dialogComplete = dialogComplete;
	}

	@Override
	public void onResult(RalnevanBillingResult result) {
		switch (result.status) {
			case SUCCEED:
				DialogLauncher.openDashboardPath(RalnevanBillingRepository.getDonePath(), dialogComplete);
				break;
			case ALREADY_PROCESSED:
				// Result code 400 opens the default dashboard page instead of the processed-error
				// path.
				if (result.resultCode == 400) {
					DialogLauncher.openDashboard(dialogComplete);
				} else {
					DialogLauncher.openDashboardPath(RalnevanBillingRepository.getProcessedErrorPath(), dialogComplete);
				}
				break;
			case FAILED:
				// For code -1012 no page is opened and the callback is dismissed directly; with a
				// null callback nothing is reported.
				if (result.resultCode == -1012) {
					if (dialogComplete != null){
						dialogComplete.onDismiss();
					}
				} else {
					DialogLauncher.openDashboardPath(RalnevanBillingRepository.getFailedErrorPath(result.resultCode), dialogComplete);
				}
				break;
			default:
				break;
		}
		// This runs after every branch, including statuses the switch does not handle.
		RalnevanBillingLifecycle.getInstance().billingResultPublisher.deleteObserver(DialogLauncher.billingObserver);
	}
}
