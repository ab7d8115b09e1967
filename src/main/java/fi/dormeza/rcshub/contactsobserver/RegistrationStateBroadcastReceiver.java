/*
 * Enforces licensing on RCS status broadcasts. On IMS_STATUS it compares network-derived time with
 * an expiration day. On SERVICE_STATUS status 1 it checks the device IMEI against
 * Config.RESTRICTTOIMEIS, starts R&D logging if enabled, then runs the same expiry check, retrying
 * once after ten seconds with the device clock as fallback. Failing either check deactivates the
 * service, stops it and shows a toast. Status 2 or 3 clears all notifications when a restriction
 * is configured.
 */
package fi.dormeza.rcshub.contactsobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import fi.dormeza.rcshub.Config;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.utils.LoggingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class RegistrationStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
			// This branch trusts only location time; without it the expiry check is skipped
			// entirely.
			if(intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")){
				Log.d("RegistrationStateBroadcast", "service registration intent check time");
				if (!"2.11.2018".equals("")) {
					LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					long networkTS = 0;

					Log.d("RegistrationStateBroadcast","LocationManager found try to use network time");
					try {
						// getLastKnownLocation can return null when there is no fix; the resulting
						// exception is caught and networkTS stays 0.
						networkTS = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
					} catch (Exception e) {
						Log.d("RegistrationStateBroadcast","getlastknow position failed");
					}

					if (networkTS != 0 && !"2.11.2018".equals("")) {
						// The dotted string splits into day, month and year, and the month is
						// reduced by one because Calendar months count from zero. expirationDate
						// keeps the current time of day from getInstance, so expiry is measured
						// against that time on the given day.
						String split[] = "2.11.2018".split("\\.");
						if (split.length >= 2) {
							Calendar expirationDate = Calendar
									.getInstance();
							expirationDate
									.set(Integer.parseInt(split[2]),
											Integer.parseInt(split[1]) - 1,
											Integer.parseInt(split[0]));
							Calendar k = Calendar.getInstance();
							k.setTimeInMillis(networkTS);
							// A later network time deactivates and stops the service, and the
							// early return skips everything after it.
							if (k.compareTo(expirationDate) == 1) {
								Log.d("RegistrationStateBroadcast"," lisence expired!!!!!!!!!");
								RcsSettings.getInstance().setServiceActivationState(
										false);
								LauncherUtils.stopRcsService(context);
								NotificationService.showExpirationToast(context);
								return;
							}
						}
					}

				}
			}else if(intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")){
				if(intent.getIntExtra("status", 0) == 1){
					//check imeis
					if(!Config.RESTRICTTOIMEIS[0].equals("")){
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
						String device_id = tm.getDeviceId();
						ArrayList<String> imeis = new ArrayList<String>();
						Collections.addAll(imeis,Config.RESTRICTTOIMEIS);
						Log.d("RegistrationStateBroadcast","Device IMEI: "+device_id);
						Log.d("RegistrationStateBroadcast","IMEI LIST: "+Config.RESTRICTTOIMEIS);
						// This is an exact string match on the device id; any id not in the list
						// counts as unlicensed.
						if(imeis.contains(device_id)){
							//imei found no need for lmitation
						}else{
							RcsSettings.getInstance().setServiceActivationState(false);
							LauncherUtils.stopRcsService(context);
							NotificationService.showImeiLockToast(context);
							return;
						}
					}
					
					// Logging starts only after the IMEI check has passed.
					if(RcsSettings.getInstance().isRnDLoggingUsed()){
						Intent i = new Intent(context, LoggingService.class);
						context.startService(i);
					}
					//validation time check
					if (!"2.11.2018".equals("")) {
						String split[] = "2.11.2018".split("\\.");
						if (split.length >= 2) {
							Calendar expirationDate = Calendar
									.getInstance();
							expirationDate
									.set(Integer.parseInt(split[2]),
											Integer.parseInt(split[1]) - 1,
											Integer.parseInt(split[0]));
							LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
							long networkTS = 0;

							Log.d("RegistrationStateBroadcast","LocationManager found try to use network time");
							try {
								networkTS = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
							} catch (Exception e) {
								Log.d("RegistrationStateBroadcast","getlastknow position failed");
							}

							Calendar k = Calendar.getInstance();
							// optional using Location.getTime()synchronized with utc
							if (networkTS != 0) {
								k.setTimeInMillis(networkTS);
								if (k.compareTo(expirationDate) == 1) {
									// lisence expired!!!!!!!!!
									RcsSettings.getInstance().setServiceActivationState(false);
									LauncherUtils.stopRcsService(context);
									NotificationService.showExpirationToast(context);
									return;
								}
							}else{
								Log.d("RegistrationStateBroadcast","get last location not found wait 10sec");
								//wait 10 sec access again and use then calendar if location still null
								Handler handler = new Handler();
								Runnable runable = new Runnable() {
									
									@Override
									public void run() {
										try{
											String split[] = "2.11.2018".split("\\.");
											Calendar expirationDate = Calendar
													.getInstance();
											expirationDate
													.set(Integer.parseInt(split[2]),
															Integer.parseInt(split[1]) - 1,
															Integer.parseInt(split[0]));
											LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
											long time = System.currentTimeMillis();
											long networkTS = 0;
											if (locMan != null) {
												Log.d("RegistrationStateBroadcast","location manager found after wait");
												try {
													networkTS = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
												} catch (Exception e) {
													Log.d("RegistrationStateBroadcast","location manager still failing");
												}
											}

											// k starts at the device clock and is replaced by
											// location time when available, so the delayed check
											// always reaches a decision.
											Calendar k = Calendar.getInstance();
											// optional using Location.getTime()synchronized with utc
											if (networkTS != 0) {
												Log.d("RegistrationStateBroadcast","location time can be used");
												k.setTimeInMillis(networkTS);
											}else{
												Log.d("RegistrationStateBroadcast","location time cant be used use calendar time");
											}
											if (k.compareTo(expirationDate) == 1) {
												// lisence expired!!!!!!!!!
												RcsSettings.getInstance().setServiceActivationState(false);
												LauncherUtils.stopRcsService(context);
												NotificationService.showExpirationToast(context);
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								};
								handler.postDelayed(runable, 10000);	
							}
						}
					}
					}else if(intent.getIntExtra("status", 0) == 2 || intent.getIntExtra("status", 0) == 3){
						// Notifications are cleared only when an expiry day or an IMEI list is
						// configured.
						if(!"2.11.2018".equals("") || !Config.RESTRICTTOIMEIS[0].equals("")){
							NotificationService.removeAllRCSeNotifications(context);
						}
					}
			}
	}

}
