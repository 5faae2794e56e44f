/*
 * Holds one contact's fields for the grid tiles, together with a digits-only form of the mobile
 * number and a lazily loaded 82-by-82 photo. loadPhoto fills mBitmapPhoto only once, and
 * isHavePhoto records whether another fetch is worth trying.
 */
package kz.lanlerix.aContacts.vc;

import android.content.Context;
import android.graphics.Bitmap;

import kz.lanlerix.aContacts.Utils;

public class ContactVCModel
        {

    public int contactID;
    public String contactName;
    public String contactMobile;
    public String strNumber;
    public int contactEmailID;
    public String contactEmail;
    /**
     * Starts true so the first loadPhoto call attempts a fetch.
     */
    public boolean isHavePhoto = true;
    public int serverStatus;
    public Bitmap mBitmapPhoto = null;
    public String contactWorkNumber;
    public String contactHomeNumber;
    public String companyName;
    public String label;

    /**
     * Column names as plain strings, kept together in this one shared static array.
     */
    public static final String[] colsCont = new String[]{
            "_id",
            "name",
            "number",
            "primary_email",
            "display_name",
            "mode",
    };

    public ContactVCModel(int contactID, String contactName, String contactMobile, int contactEmailID, int serverStatus) {
            this.contactID = contactID;
            this.contactName = Utils.nvl(contactName, "");
            this.contactMobile = contactMobile;
            this.contactEmailID = contactEmailID;
            this.serverStatus = serverStatus;
            // strNumber drops dashes, brackets and spaces, so "(123) 456-78 90" becomes
            // "1234567890"; with no mobile number it stays null.
            if (contactMobile != null) {
                strNumber = contactMobile.replace("-", "");
                strNumber = strNumber.replace("(", "");
                strNumber = strNumber.replace(")", "");
                strNumber = strNumber.replace(" ", "");
            }

        }

        public void loadPhoto(Context context) {
            // Nothing happens once a bitmap is held, or after an earlier fetch found no photo.
            if (mBitmapPhoto == null && isHavePhoto) {

                Bitmap bm = Utils.getContactPhotoBT(context, contactID, 0);
                if (bm != null) {
                    mBitmapPhoto = Bitmap.createScaledBitmap(bm, 82, 82, true);

                    isHavePhoto = true;
                    // createScaledBitmap may hand back the source itself when no scaling is needed
                    if (mBitmapPhoto != bm) {
                        bm.recycle();
                    }
                } else {
                    mBitmapPhoto = null;
                    // Clearing isHavePhoto after a failed fetch stops repeated lookups for a
                    // contact with no photo.
                    isHavePhoto = false;
                }
            }
        }

        @Override
        public String toString() {
            return contactName + " " + contactMobile;
        }

    }
