/*
 * Shows partner logos in three tabbed lists (banking, channel, group) fetched from the server when
 * the view is created. onCreateView binds the views, wires the tab labels and starts ApiCall with
 * a URL built from iBuildMartSingleton. ApiCall shows a progress dialog, parses the JSON reply
 * into three URL lists and returns null, false or true. onPostExecute uses that result to pick a
 * retry alert, a message alert, a placeholder or the filled lists. The lists, message, msgTitle
 * and msgDesc are fields written by the background step and read on the UI thread afterwards, and
 * url is kept so "Try Again" can repeat the same request.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOurPartners extends Fragment
{
	private String TAG = "FragmentOurPartners.java";

	/**
	 * Section containers: each tab click makes exactly one of these visible and hides the other
	 * two.
	 */
	private RelativeLayout flBankingParner, flChannelParner, flGroupParner;
	private TextView txtBankingPartners, txtChannelPartners, txtGroupPartners;
	private ImageView imgBankingParner, imgChannelParner, imgGroupParner;
	private ListView lvBankingPartner, lvChannelPartner, lvGroupPartner;
	private RelativeLayout rlBankingParnerStickyNote,
			rlChannelParnerStickyNote, rlGroupParnerStickyNote;
	private TextView txtBankingPartnersStickyNote,
			txtChannelPartnersStickyNote, txtGroupPartnersStickyNote;
	/**
	 * A new dialog is built in each onPreExecute, and onPostExecute dismisses it before showing
	 * anything else.
	 */
	private ProgressDialog pd;
	/**
	 * Filled by doInBackground and handed to the adapters as the same objects, so each adapter
	 * reads these lists directly.
	 */
	private ArrayList<String> arrBankingParners, arrChannelParners,
			arrGroupParners;
	private PartnersListAdapter bpAdapter, cpAdapter, gpAdapter;
	/**
	 * Reset to the low-connection text before every request; only a "MsgShow" reply replaces it
	 * with the server's text.
	 */
	private String message;
	private View view;
	/**
	 * Kept so displayNetworkAlert can re-run the identical request.
	 */
	private String url;
	/**
	 * Set only by a "MsgStickyNote" reply; a non-null msgTitle makes onPostExecute show the
	 * placeholder instead of an alert.
	 */
	public String msgTitle, msgDesc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_our_partners, container,
				false);

		flBankingParner = (RelativeLayout) view
				.findViewById(R.id.fl_banking_partner);
		flChannelParner = (RelativeLayout) view
				.findViewById(R.id.fl_channel_partner);
		flGroupParner = (RelativeLayout) view
				.findViewById(R.id.fl_group_partner);

		txtBankingPartners = (TextView) view
				.findViewById(R.id.txt_banking_partner);
		txtChannelPartners = (TextView) view
				.findViewById(R.id.txt_channel_partner);
		txtGroupPartners = (TextView) view.findViewById(R.id.txt_group_partner);

		imgBankingParner = (ImageView) view
				.findViewById(R.id.img_banking_partner_bg);
		imgChannelParner = (ImageView) view
				.findViewById(R.id.img_channel_partner_bg);
		imgGroupParner = (ImageView) view
				.findViewById(R.id.img_group_partner_bg);

		lvBankingPartner = (ListView) view
				.findViewById(R.id.lv_banking_partner);
		lvChannelPartner = (ListView) view
				.findViewById(R.id.lv_channel_partner);
		lvGroupPartner = (ListView) view.findViewById(R.id.lv_group_partner);

		rlBankingParnerStickyNote = (RelativeLayout) view
				.findViewById(R.id.bp_sticky_note);
		rlChannelParnerStickyNote = (RelativeLayout) view
				.findViewById(R.id.cp_sticky_note);
		rlGroupParnerStickyNote = (RelativeLayout) view
				.findViewById(R.id.gp_sticky_note);

		txtBankingPartnersStickyNote = (TextView) view
				.findViewById(R.id.txt_bp_sticky_note);
		txtChannelPartnersStickyNote = (TextView) view
				.findViewById(R.id.txt_cp_sticky_note);
		txtGroupPartnersStickyNote = (TextView) view
				.findViewById(R.id.txt_gp_sticky_note);

		// Each tab handler colours its own label blue, greys the other two, swaps in the selected
		// highlight image and shows only its own container.
		txtBankingPartners.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				txtBankingPartners.setTextColor(getResources().getColor(
						R.color.blue_forget_password));
				txtChannelPartners.setTextColor(Color.GRAY);
				txtGroupPartners.setTextColor(Color.GRAY);

				imgBankingParner
						.setImageResource(R.drawable.highlights_selected);
				imgChannelParner.setImageResource(R.drawable.highlights_normal);
				imgGroupParner.setImageResource(R.drawable.highlights_normal);

				flBankingParner.setVisibility(View.VISIBLE);
				flChannelParner.setVisibility(View.GONE);
				flGroupParner.setVisibility(View.GONE);
			}
		});

		txtChannelPartners.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				txtBankingPartners.setTextColor(Color.GRAY);
				txtChannelPartners.setTextColor(getResources().getColor(
						R.color.blue_forget_password));
				txtGroupPartners.setTextColor(Color.GRAY);

				imgBankingParner.setImageResource(R.drawable.highlights_normal);
				imgChannelParner
						.setImageResource(R.drawable.highlights_selected);
				imgGroupParner.setImageResource(R.drawable.highlights_normal);

				flBankingParner.setVisibility(View.GONE);
				flChannelParner.setVisibility(View.VISIBLE);
				flGroupParner.setVisibility(View.GONE);
			}
		});

		txtGroupPartners.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				txtBankingPartners.setTextColor(Color.GRAY);
				txtChannelPartners.setTextColor(Color.GRAY);
				txtGroupPartners.setTextColor(getResources().getColor(
						R.color.blue_forget_password));

				imgBankingParner.setImageResource(R.drawable.highlights_normal);
				imgChannelParner.setImageResource(R.drawable.highlights_normal);
				imgGroupParner.setImageResource(R.drawable.highlights_selected);

				flBankingParner.setVisibility(View.GONE);
				flChannelParner.setVisibility(View.GONE);
				flGroupParner.setVisibility(View.VISIBLE);
			}
		});

		arrBankingParners = new ArrayList<String>();
		arrChannelParners = new ArrayList<String>();
		arrGroupParners = new ArrayList<String>();

		// Order matters: domain, endpoint, app-id parameter, separator, then the token parameter
		// name followed directly by the encoded token value.
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_GET_PARTNER
				+ iBuildMartSingleton.PARAM_APP_ID
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
		// Runs on every onCreateView, so a recreated view fetches the partners again.
		new ApiCall().execute(url);

		return view;
	}

	/**
	 * Takes one URL string and reports a three-way Boolean result to onPostExecute.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			// The dialog is shown only while CustomerCareActivity.weakRef holds an activity that
			// is not finishing.
			if (CustomerCareActivity.weakRef.get() != null
					&& !CustomerCareActivity.weakRef.get().isFinishing())
				pd.show();
			message = getString(R.string.low_connection_msg);
			// Emptied before each run, so "Try Again" after a half-parsed reply adds no item twice.
			arrBankingParners.clear();
			arrChannelParners.clear();
			arrGroupParners.clear();
		}

		// Returns null for network/parse failures and non-displayable
		// responses, false for messages to show, true when data was loaded.
		@Override
		protected Boolean doInBackground(String... urlStr)
		{

			InputStream inputStream = null;
			JSONObject jObj = null;
			String json = "";
			Boolean result = null;
			LogEvent.log(TAG, "URL: " + urlStr[0]);

			// Making HTTP request
			try
			{
				URL url = new URL(urlStr[0]);

				URLConnection connection = url.openConnection();

				// A stalled connect or read throws an IOException after 30 s, which leaves the
				// result null.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);

				connection.setDoInput(true);

				inputStream = new BufferedInputStream(
						connection.getInputStream());

				// readLine drops line breaks and the lines are joined with nothing between them;
				// JSON parsing is unaffected where breaks are only whitespace between tokens.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
				json = sb.toString();

				// A reply that is not a JSON object throws JSONException, which is caught below
				// and leaves the result null.
				jObj = new JSONObject(json);

				// A missing "res_type" also throws, so the reply ends in the network alert.
				String status = jObj.getString("res_type");

				// Empty, "MsgHidden", "Warning" and "Error" replies only log and leave result
				// null. For example, res_type "Warning" ends in displayNetworkAlert with the
				// default low-connection text and a Try Again button.
				if (status == null || status.isEmpty())
				{

				} else if (status.equalsIgnoreCase("MsgHidden"))
				{

					LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));

				} else if (status.equalsIgnoreCase("Warning"))
				{
					LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
				} else if (status.equalsIgnoreCase("Error"))
				{
					LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
				} else if (status.equalsIgnoreCase("MsgShow"))
				{

					message = jObj.getString("msg");

					LogEvent.log(TAG, "MsgShow:" + message);

					result = false;
				} else if (status.equalsIgnoreCase("MsgStickyNote"))
				{
					// If either key is missing, getString throws before result is set, so the
					// outcome is null rather than false.
					msgTitle = jObj.getString("msg_title");
					msgDesc = jObj.getString("msg_desc");

					result = false;
				} else
				{
					// Any other res_type is treated as data and must carry a "Partners" object, or
					// the JSONException path applies.
					LogEvent.log(TAG, "Data");

					JSONObject mJson = jObj.getJSONObject("Partners");

					// isNull is true both for an absent key and for JSON null, so that category's
					// list stays empty and later shows the "Coming Soon" note.
					if (!mJson.isNull("banking_partners"))
					{
						JSONArray arrDetails = mJson
								.getJSONArray("banking_partners");

						for (int i = 0; i < arrDetails.length(); i++)
						{
							// Items are appended to lists owned by the fragment, created once in
							// onCreateView and emptied in onPreExecute before every run.
							arrBankingParners.add(arrDetails.getString(i));

						}
					}

					if (!mJson.isNull("chaneel_partners"))
					{
						JSONArray arrCDetails = mJson
								.getJSONArray("chaneel_partners");

						for (int i = 0; i < arrCDetails.length(); i++)
						{
							arrChannelParners
									.add(arrCDetails.getString(i));

						}
					}

					if (!mJson.isNull("group_partners"))
					{
						JSONArray arrGDetails = mJson
								.getJSONArray("group_partners");

						for (int i = 0; i < arrGDetails.length(); i++)
						{
							arrGroupParners.add(arrGDetails.getString(i));
						}
					}

					// Reached only when all three categories parsed. A throw midway can leave some
					// items in the lists while the result stays null.
					result = true;
				}

			} catch (JSONException e)
			{
				// Each failure is only logged; result keeps whatever value it had, which is null
				// on these paths.
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (IOException e)
			{
				Log.e("JSON Parser",
						"Error parsing data " + e.toString());
				e.printStackTrace();
			} finally
			{
				// Closing the buffered wrapper also closes the connection stream beneath it; the
				// reader itself is not closed separately.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Detached (left or rotated) while loading: its activity, dialog window and views are gone.
			if (getActivity() == null)
				return;

			// Dismissed before any alert or list is shown.
			pd.dismiss();

			// Null covers every failure path and the hidden, warning and error replies; this alert
			// offers a retry.
			if (result == null)
			{
				if (CustomerCareActivity.weakRef.get() != null
						&& !CustomerCareActivity.weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else
			{
				if (result == false)
				{

					// A sticky note fills the placeholder with its title and description.
					if (msgTitle != null)
						showPlaceHolder();
					else if (CustomerCareActivity.weakRef.get() != null
							&& !CustomerCareActivity.weakRef.get().isFinishing())
						displayErrorAlert(message);
				} else
				{
					// Each category is decided on its own. With two banking URLs and an empty
					// channel list, the banking tab shows two rows and the channel tab shows its
					// "Coming Soon." note.
					if (arrBankingParners.size() > 0)
					{
						lvBankingPartner.setVisibility(View.VISIBLE);
						// Each adapter gets its own label string along with the fragment's list.
						bpAdapter = new PartnersListAdapter(getActivity(), R.layout.cell_partners, arrBankingParners,"BankingPartners");
						lvBankingPartner.setAdapter(bpAdapter);
						
						
					} else
					{
						rlBankingParnerStickyNote.setVisibility(View.VISIBLE);
						txtBankingPartnersStickyNote
								.setText("Coming Soon");
					}

					if (arrChannelParners.size() > 0)
					{
						lvChannelPartner.setVisibility(View.VISIBLE);
						cpAdapter = new PartnersListAdapter(getActivity(), R.layout.cell_partners, arrChannelParners,"ChannelPartners");
						lvChannelPartner.setAdapter(cpAdapter);
						
					} else
					{
						rlChannelParnerStickyNote.setVisibility(View.VISIBLE);
						txtChannelPartnersStickyNote
								.setText("Coming Soon.");
					}

					if (arrGroupParners.size() > 0)
					{
						lvGroupPartner.setVisibility(View.VISIBLE);
						gpAdapter = new PartnersListAdapter(getActivity(),R.layout.cell_partners,arrGroupParners,"GroupPartners");
						lvGroupPartner.setAdapter(gpAdapter);
						
					} else
					{
						rlGroupParnerStickyNote.setVisibility(View.VISIBLE);
						txtGroupPartnersStickyNote
								.setText("Coming Soon.");
					}

				}
			}
		}

	}

	/**
	 * "Try Again" starts a new ApiCall with the stored url, which clears the lists and shows the
	 * dialog again. "Cancel" and cancelling the dialog leave the screen as it is.
	 */
	private void displayNetworkAlert(String alert)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(alert);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface arg0)
			{

			}
		});
		builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new ApiCall().execute(url);
			}
		});

		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		AlertDialog alertDialogg = builder.create();
		alertDialogg.show();
	}

	/**
	 * Shows the server's message text with one "OK" button that only closes the dialog.
	 */
	private void displayErrorAlert(String alert)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(alert);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface arg0)
			{

			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		AlertDialog alertDialogg = builder.create();
		alertDialogg.show();
	}

	/**
	 * Cached in each row's tag, so a recycled row skips findViewById.
	 */
	private static class ListViewHolder
	{
		private ImageView partnerImage;

	}

	/**
	 * Each item is an image URL, and each row shows the image loaded from it.
	 */
	private class PartnersListAdapter extends ArrayAdapter<String>
	{

		private ArrayList<String> imageLinkArray;

		private int resource;

		private LayoutInflater inflator;
		
		private String subDir;

		public PartnersListAdapter(Context context, int resource,
				ArrayList<String> objects,String subDir)
		{
			super(context, resource, objects);

			this.resource = resource;

			// This is the fragment's own list, not a copy, so the clear() below empties the
			// fragment's list as well.
			imageLinkArray = objects;

			inflator = getActivity().getLayoutInflater();
			
			this.subDir = subDir;

		}

		/**
		 * Together with isEnabled returning false, every row is disabled, so rows cannot be
		 * clicked or selected.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public void clear()
		{

			imageLinkArray.clear();

		}

		@Override
		public int getCount()
		{

			// The count comes straight from the shared list, so it follows any change made to that
			// list.
			return imageLinkArray.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ListViewHolder holder = null;

			View v = convertView;

			String iconUrl = imageLinkArray.get(position);

			// A new row is inflated and its holder attached; a recycled row reuses its holder.
			// Both paths then start the image load for this position.
			if (v == null)
			{
				holder = new ListViewHolder();

				v = inflator.inflate(resource, null);

				holder.partnerImage = (ImageView) v.findViewById(R.id.img_partner);

				v.setTag(holder);

			} else
			{

				holder = (ListViewHolder) v.getTag();

				// Clears the recycled row's old image so the previous partner's logo does not show
				// while the new one loads.
				holder.partnerImage.setImageBitmap(null);

			}loadImageUsingUniversalImageLoader(iconUrl, holder.partnerImage);
			
			return v;
		}

	}
	

	/**
	 * Delegates to the Universal Image Loader singleton, which must already be configured. All
	 * listener callbacks are empty, so start, failure, completion and cancellation have no extra
	 * effect here.
	 */
	public static void loadImageUsingUniversalImageLoader(String url,
			final ImageView imageLabel)
	{

		ImageLoader.getInstance().displayImage(url, imageLabel,
				new ImageLoadingListener()
				{

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage)
					{

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{

					}

				});
	}

	/**
	 * Reuses the inflated root from onCreateView and fills the header and description from
	 * msgTitle and msgDesc set by the sticky-note reply.
	 */
	private void showPlaceHolder()
	{
		view.findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.place_holder_header))
				.setText(msgTitle);
		((TextView) view.findViewById(R.id.place_holder_description))
				.setText(msgDesc);
	}
}
