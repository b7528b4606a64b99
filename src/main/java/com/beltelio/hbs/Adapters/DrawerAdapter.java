/*
 * Builds the navigation drawer's menu for one of three roles and routes each tap to a screen or to
 * logout. The constructor fills parallel name and icon lists. Their order must match the cases in
 * callClient, callDriver and callStaffDriver, because a tap passes only the row position. A tap
 * closes the drawer first, then picks the switch by the driver flag and the stored user type.
 * Logging out stops the stored user service, logs out of the call service, asks QuickBlox to
 * delete the current user, clears stored prefs and restarts at the login screen as a new task.
 */
package com.beltelio.hbs.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.GuideActivity;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.LangActivity;
import com.beltelio.hbs.LoginActivity;
import com.beltelio.hbs.MessageActivity;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.PaymentSelectActivity;
import com.beltelio.hbs.ProfileActivity;
import com.beltelio.hbs.ProfileDriverActivity;
import com.beltelio.hbs.QB.CallService;
import com.beltelio.hbs.QB.QBResRequestExecutor;
import com.beltelio.hbs.R;
import com.beltelio.hbs.TOCActivity;
import com.beltelio.hbs.ToolsActivity;
import com.beltelio.hbs.TripHistoryActivity;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.MyViewHolder> {

	private Context context;
	private DrawerLayout drawer;
	/**
	 * Picks between the client menu and the driver menus. Whether a driver is staff is read from
	 * SharedPrefs separately.
	 */
	private boolean isDriver;

	private ArrayList<String> names;
	private ArrayList<Integer> icons;

	public DrawerAdapter(Context context, DrawerLayout drawer, boolean isDriver) {
		this.context = context;
		this.drawer = drawer;
		this.isDriver = isDriver;
		names = new ArrayList<>();
		icons = new ArrayList<>();

		// Client rows map to callClient cases 0 to 7: profile, scheduled trips, trip history,
		// inbox, payment, terms, language, logout.
		if (!isDriver) {
			names.add(context.getResources().getString(R.string.profile));
			icons.add(R.drawable.ic_acct);

			names.add(context.getResources().getString(R.string.schedule_trip));
			icons.add(R.drawable.ic_schedule);

			names.add(context.getResources().getString(R.string.trip_history));
			icons.add(R.drawable.ic_history);

			names.add(context.getResources().getString(R.string.noti_inbox));
			icons.add(R.drawable.ic_noti);

			names.add(context.getResources().getString(R.string.pay_option));
			icons.add(R.drawable.ic_pay);

			names.add(context.getResources().getString(R.string.terms_con));
			icons.add(R.drawable.ic_terms);

			names.add(context.getResources().getString(R.string.change_lang));
			icons.add(R.drawable.ic_lang);

			names.add(context.getResources().getString(R.string.logout));
			icons.add(R.drawable.ic_logout);
		} else {
			names.add(context.getResources().getString(R.string.up_profile));
			icons.add(R.drawable.ic_acct);

			// Staff drivers skip the heat map and guide rows, leaving profile, terms, language and
			// logout at 0 to 3, as callStaffDriver expects. Other drivers get six rows matching
			// callDriver.
			if (!new SharedPrefs(context).getUserType().equals("Staff_Driver")) {
				names.add(context.getResources().getString(R.string.heat_map));
				icons.add(R.drawable.ic_schedule);
			}

			names.add(context.getResources().getString(R.string.terms_con));
			icons.add(R.drawable.ic_terms);

			if (!new SharedPrefs(context).getUserType().equals("Staff_Driver")) {
				names.add(context.getResources().getString(R.string.user_guide));
				icons.add(R.drawable.ic_guide);
			}

			names.add(context.getResources().getString(R.string.change_lang));
			icons.add(R.drawable.ic_lang);

			names.add(context.getResources().getString(R.string.logout));
			icons.add(R.drawable.ic_logout);
		}
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
		holder.tvDrawer.setText(names.get(position));
		holder.ivDrawer.setImageResource(icons.get(position));

		// The user type is read again at click time, so it must still agree with the value used to
		// build the list, or a position would open the wrong screen.
		holder.layoutDrawer.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			if (!isDriver) {
				callClient(position);
			} else {
				if (!new SharedPrefs(context).getUserType().equals("Staff_Driver")) {
					callDriver(position);
				} else {
					callStaffDriver(position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return icons.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView tvDrawer;
		ImageView ivDrawer;
		LinearLayout layoutDrawer;

		MyViewHolder(@NonNull View view) {
			super(view);
			tvDrawer = view.findViewById(R.id.tvDrawer);
			ivDrawer = view.findViewById(R.id.ivDrawer);
			layoutDrawer = view.findViewById(R.id.layoutDrawer);
		}
	}

	/**
	 * Clients are logged out at once, while drivers go through a confirm popup and a server update
	 * first, so a driver's service stops only once the server has taken them offline.
	 */
	private void logoutUser() {
		if (!isDriver) {
			logOut();
			new SharedPrefs(context).clearStorage();
			Intent intent = new Intent(context, LoginActivity.class);
			// The flags clear the back stack so Back cannot return to the signed-in screens. The
			// Activity cast needs context to be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			((Activity) context).finish();
		} else {
			showLogout();
		}
	}

	private void showLogout() {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the dialog supplies its own window.
		View popupLogout = layoutInflater.inflate(R.layout.popup_logout, null);
		final Dialog builder = new Dialog(context);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not cancelable, so only the close icon or one of the two buttons ends the popup.
		builder.setCancelable(false);
		builder.setContentView(popupLogout);

		popupLogout.findViewById(R.id.ivClose).setOnClickListener(v -> builder.dismiss());
		// Both buttons send the same request and differ only in the Update_Type value, Logout or
		// Normal_Logout.
		popupLogout.findViewById(R.id.btnReset).setOnClickListener(v -> updateDriverHome(builder, "Logout"));
		popupLogout.findViewById(R.id.btnLogout).setOnClickListener(v -> updateDriverHome(builder, "Normal_Logout"));

		builder.show();
	}

	/**
	 * Posts the update type and stored user id to the driver home endpoint. Only a Status of "1"
	 * in the reply continues to logout. Any other status leaves the popup open, and a parse error
	 * is printed and ignored.
	 */
	private void updateDriverHome(Dialog dialog, String typeOf) {
		HashMap<String, String> params = new HashMap<>();
		params.put("Accesskey", Services.Accesskey);
		params.put("Update_Type", typeOf);
		params.put("User_Id", new SharedPrefs(context).getUserId());

		new AsyncTaskImage(context, Services.DRIVER_HOME_UPDATE, params, true, response -> {
			try {
				JSONObject jsonObject = new JSONObject(response);
				Log.e("res_Update", jsonObject.toString());
				if (jsonObject.getString("Status").equals("1")) {
					dialog.dismiss();
					dialog.cancel();

					// logOut runs before clearStorage because it reads the stored service and QB
					// user from SharedPrefs.
					logOut();
					new SharedPrefs(context).clearStorage();
					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/** Stopping the service may fail, and that is caught so logout still goes on. */
	private void logOut() {
		//Stop Service
		try {
			// A missing or unusable stored service lands in the catch, so the call-service logout
			// below still runs.
			Intent userService = new SharedPrefs(context).getUserService();
			context.stopService(userService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CallService.logout(context);
		removeAllUserData();

	}

	private void removeAllUserData() {
		QBResRequestExecutor requestExecutor = new QBResRequestExecutor();
		// The QB user is read first, and its id is passed to the delete call after clearDB runs.
		QBUser qbUser = new SharedPrefs(context).getQbUser();
		new SharedPrefs(context).clearDB();
		try {
			// A null stored user or a failed request throws here and is swallowed, so logout
			// carries on. The callback only logs the outcome.
			requestExecutor.deleteCurrentUser(qbUser.getId(), new QBEntityCallback<Void>() {
				@Override
				public void onSuccess(Void result, Bundle bundle) {
					Log.d("Main", "Current user was deleted from QB");
				}

				@Override
				public void onError(QBResponseException e) {
					Log.d("Main", "Current user wasn't deleted from QB " + e);
				}
			});
		} catch (Exception e) {
		}
	}


	private void callDriver(int position) {
		// Case numbers follow the non-staff driver list: 1 is the heat map row, which opens
		// ToolsActivity, and 3 is the guide.
		switch (position) {
			case 0:
				context.startActivity(new Intent(context, ProfileDriverActivity.class));
				break;
			case 1:
				context.startActivity(new Intent(context, ToolsActivity.class));
				break;
			case 2:
				context.startActivity(new Intent(context, TOCActivity.class));
				break;
			case 3:
				context.startActivity(new Intent(context, GuideActivity.class));
				break;
			case 4: {
				Intent langi = new Intent(context, LangActivity.class);
				langi.putExtra("Type", "");
				langi.putExtra("Id", "");
				context.startActivity(langi);
				break;
			}
			case 5:
				logoutUser();
				break;
		}
	}

	private void callStaffDriver(int position) {
		switch (position) {
			case 0:
				context.startActivity(new Intent(context, ProfileDriverActivity.class));
				break;

			case 1:
				context.startActivity(new Intent(context, TOCActivity.class));
				break;
			case 2: {
				Intent langi = new Intent(context, LangActivity.class);
				langi.putExtra("Type", "");
				langi.putExtra("Id", "");
				context.startActivity(langi);
				break;
			}
			case 3:
				logoutUser();
				break;
		}
	}

	private void callClient(int position) {
		switch (position) {
			case 0:
				context.startActivity(new Intent(context, ProfileActivity.class));
				break;
			case 1: {
				// Cases 1 and 2 open the same trip list, with Book_Later true for the scheduled
				// row and false for the history row. Both pass Driver_Id "0" and an empty
				// Category.
				Intent Later = new Intent(context, TripHistoryActivity.class);
				Later.putExtra("Book_Later", true);
				Later.putExtra("Driver_Id", "0");
				Later.putExtra("Category", "");
				context.startActivity(Later);
				break;
			}
			case 2: {
				Intent Later = new Intent(context, TripHistoryActivity.class);
				Later.putExtra("Book_Later", false);
				Later.putExtra("Driver_Id", "0");
				Later.putExtra("Category", "");
				context.startActivity(Later);
				break;
			}
			case 3:
				context.startActivity(new Intent(context, MessageActivity.class));
				break;
			case 4:
				context.startActivity(new Intent(context, PaymentSelectActivity.class));
				break;
			case 5:
				context.startActivity(new Intent(context, TOCActivity.class));
				break;
			case 6: {
				Intent langi = new Intent(context, LangActivity.class);
				langi.putExtra("Type", "");
				langi.putExtra("Id", "");
				context.startActivity(langi);
				break;
			}
			case 7:
				logoutUser();
				break;
		}

	}

}
