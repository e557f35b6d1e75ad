// Stand-in for Android's signature check between two apps (PackageManager.checkSignatures by uid),
// which Robolectric answers with a match for any two uids. It is not the product's code: it compares
// the signatures of the packages installed under the two uids, as the platform does.
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignatureCheck extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected int checkSignatures(int uid1, int uid2) {
    String[] first = getPackagesForUid(uid1);
    String[] second = getPackagesForUid(uid2);
    if (first == null || first.length == 0 || second == null || second.length == 0) {
      return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
    }
    return checkSignatures(first[0], second[0]);
  }
}
