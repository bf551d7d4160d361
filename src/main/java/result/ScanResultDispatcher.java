package result;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.milevia.lib.scannner.AddContactActivity;
import com.milevia.lib.scannner.CaptureActivity;

/**
 * Sends a decoded code on: a contact (MECARD, vCard, ...) to AddContactActivity, anything else
 * back to the scanner's caller, and the scanner closes.
 */
public final class ScanResultDispatcher {

    private ScanResultDispatcher() {
    }

    public static void dispatch(CaptureActivity activity, Result result) {
        ParsedResult parsed = ResultParser.parseResult(result);
        if (parsed.getType() == ParsedResultType.ADDRESSBOOK) {
            AddContactActivity.start(activity, (AddressBookParsedResult) parsed, new ContactSaver(activity));
        } else {
            activity.returnResult(parsed, parsed.getType(), result);
            activity.finish();
        }
    }
}
