package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;

import java.text.DateFormat;
import java.util.Date;

import app.scan.ActivationState;
import app.scan.DeviceLimitState;
import app.scan.ServiceStateInfo;
import app.scan.ServiceStateInfo.StatusLevel;

/**
 * This class aids in obtaining information about the subscription status
 * for displaying to the end user.
 * For example, the main and the subscription views present subscription
 * status in different contexts. Each client
 * of this class would get access to the messages and icons different if
 * dependent on the context in which they would be shown subscription status.
 *
 * Clients of this class:
 *      Home view
 */
public final class SubscriptionStatusInfoProvider {

    /**
     * Picks the wording of some messages; the icon does not depend on it.
     */
    public enum SubscriptionStatusClient {HOME_VIEW, SUBSCRIPTION_VIEW, UPGRADE_VIEW};


    /**
     * Resource for the status icon that represents the subscription status
     */
    int statusIconRes;

    /**
     * String that represents the subscription status.
     */
    String statusText;

    private final Resources resources;

    private final DeviceLimitState serviceManager;

    private final SubscriptionStatusClient client;

    /**
     * Initializes the subscription status icon and the message
     * based on the context where the subscription status would be presented.
     *
     * @param context Context of the Android application running this
     * @param client The view in which the status is presented
     *
     */
    public SubscriptionStatusInfoProvider(final Context context, final SubscriptionStatusClient client)
    {
        resources = context.getResources();
        serviceManager = DeviceLimitState.getInstance();
        this.client = client;
       
        ServiceStateInfo buildStatus = serviceManager.buildStatus();
    	long daysLeft = buildStatus.getDaysLeft();
    	
        // A negative day count, or an Expired, Undefined or Free level, counts as expired whatever
        // else holds.
        boolean statusIsExpired = daysLeft < 0 || 
        		buildStatus.level == StatusLevel.Expired || 
        		buildStatus.level == StatusLevel.Undefined ||
        		buildStatus.level == StatusLevel.Free;
        
        boolean expiresSoon = 
        		buildStatus.level == StatusLevel.ExpiresVerySoon || 
                buildStatus.level == StatusLevel.ExpiresSoon;
        
        // A year or more remaining, for example 364 days left plus 1 = 365, counts as a
        // subscription even when the effective state is something else.
        boolean isInSubscription = 
        		(daysLeft + 1 >= 365) || (serviceManager.getEffectiveState() == ServiceState.Subscribed);

        

        int iconResource;
        String message = null;

        if(statusIsExpired) {

            ActivationState.loadState();

            // Multi-device activation is checked first, so its message wins over the Free and
            // Expired ones.
            if (ActivationState.isMultiDevice()) {
            	
                message = resources.getString(R.string.subscription_multideviceonly, "My Multi-Device Security");
                iconResource = 2131165567;
                
                
            } else if(buildStatus.level == ServiceStateInfo.StatusLevel.Free) {

                message = resources.getString(R.string.subscription_freeversion);
                iconResource = 2131165567;

            } else {
                switch (client){
                    case HOME_VIEW:
                        message = resources.getString(R.string.subscription_expired);
                        break;
                    case SUBSCRIPTION_VIEW:
                        message = resources.getString(R.string.status_message_expired_short);
                        break;
                    case UPGRADE_VIEW:
                        message = resources.getString(R.string.subscription_expired);
                        break;
                }

                iconResource = 2131165566;
            }
        } else {
            // Today and tomorrow come before the subscription check, so a subscribed device with 0
            // or 1 days left still gets the warning.
            if(daysLeft == 0) {

                message = resources.getString(R.string.status_message_expires_today_short);
                iconResource = 2131165567;

            } else if(daysLeft == 1) {

                message = resources.getString(R.string.status_message_expires_tomorrow_short);
                iconResource = 2131165567;

            } else if (isInSubscription) {

                //To show that the device is in subscription.
                message = resources.getString(R.string.subscriptionStateShortString);
                iconResource = 2131165565;

            } else if(expiresSoon) {

                message = resources.getString(R.string.status_message_expires_soon_short);
                iconResource = 2131165567;

            } else {
                iconResource = 2131165565;

                // Resigned gets a plain days-left count; other states get the view-specific
                // wording below.
                if(serviceManager.getEffectiveState() == ServiceState.Resigned) {
                    message = resources.getString(R.string.status_message_days_left, daysLeft);
                } else {
                    // Get a more up-to-date value for how many days left
                    daysLeft = serviceManager.buildStatus().getDaysLeft();
                    switch (client)
                    {
                        case HOME_VIEW:
                            // Only the home view shows the expiry date, in the default locale's
                            // date format.
                            final Date expiryDate = serviceManager.buildStatus().date;
                            final DateFormat dateFormat = DateFormat.getDateInstance();
                            message = resources.getString(R.string.status_message_subscribed, dateFormat.format(expiryDate), daysLeft);
                            break;
                        case SUBSCRIPTION_VIEW:
                            message = resources.getString(R.string.status_message_subscribed_short, daysLeft);
                            break;
                        case UPGRADE_VIEW:
                            message = resources.getString(R.string.status_message_days_left_short, daysLeft);
                            break;
                    }
                }
            }
        }

        // Both fields stay set for the life of the object; nothing updates them after
        // construction.
        statusIconRes = iconResource;
        statusText = message;
    }


}
