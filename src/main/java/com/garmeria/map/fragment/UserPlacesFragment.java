/*
 * Shows the saved places of one account as a paged list, with close, add and per-item delete
 * actions. The account id comes from the arguments; onViewCreated calls load, and scrolling to the
 * end calls loadNextPage, which starts a GetUserPlaceTask only if no task is stored and passes the
 * result to OnPageLoaded. A delete asks for confirmation, runs a DeleteUserPlaceTask and reloads
 * the list on success. Close, add and item clicks go to userPlacesListener.
 */
package com.garmeria.map.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeria.map.R;
import com.garmeria.map.adapter.UserPlacesAdapter;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.DeleteUserPlaceTask;
import com.garmeria.map.task.GetUserPlaceTask;

public class UserPlacesFragment extends BaseRecyclerFragment<UserPlace, UserPlacesAdapter.UserPlaceViewHolder> {

	protected String accountId;
	public static final String ARG_ACCOUNT_ID = "arg.account.id";

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		setAdapter(new UserPlacesAdapter());

		// The fragment must be created with an arguments bundle; without one getArguments returns
		// null and this line throws.
		accountId = getArguments().getString(ARG_ACCOUNT_ID);

		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_map_user_places, container, false);

		root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userPlacesListener != null)
					userPlacesListener.onClose();
			}
		});

		root.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userPlacesListener != null)
					userPlacesListener.onAddNewPlace();
			}
		});

		progress = root.findViewById(R.id.progress);

		RecyclerView recycler = root.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		recycler.setAdapter(adapter);
		recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// A dy of 0 also passes, so a layout pass that leaves the end of the list in view
				// can request the next page.
				if (dy >= 0){    // direction is downward
					LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
					int visibleItemCount = layoutManager.getChildCount();
					int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
					int totalItemCount = layoutManager.getItemCount();

					// Example: with 10 items, the first visible item at 3 and 7 items in view, 3 +
					// 7 >= 10, so the next page is requested unless endOfList is set.
					if (firstVisibleItem + visibleItemCount >= totalItemCount && !endOfList)
						loadNextPage();
				}
			}
		});

		total = root.findViewById(R.id.total);
		total.setText("0");

		count = root.findViewById(R.id.count);
		count.setText("0");

		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		load();
	}

	@Override
	protected void OnItemClick(UserPlace item) {
		super.OnItemClick(item);

		if (userPlacesListener != null)
			userPlacesListener.onItemClick(item);
	}

	@Override
	protected void OnItemDelete(UserPlace item) {
		super.OnItemDelete(item);

		// The id is read before the dialog opens, so the confirm callback does not need the item.
		final String nidPlace = item.getNidPlace().toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("حذف");
		builder.setMessage("آیا از حذف این آیتم اطمینان دارید؟");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				progress.setVisibility(View.VISIBLE);
				new DeleteUserPlaceTask(cookie, user, permissions, nidPlace, new BaseAsyncTask.Callbacks<Boolean>() {
					@Override
					public void onComplete(Boolean result, int totalResult) {
						progress.setVisibility(View.GONE);
						// After a successful delete the list is loaded again instead of removing
						// the one row.
						if (result)
							load();
						else if (getContext() != null)
							Toast.makeText(getContext(), "خطا در حذف", Toast.LENGTH_SHORT).show();
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void loadNextPage() {
		super.loadNextPage();

		// While a task is stored, scroll events start no second request for the same page.
		if (task == null){
			task = new GetUserPlaceTask(cookie, user, permissions, accountId, page, new BaseAsyncTask.Callbacks<UserPlace[]>(){
				@Override
				public void onComplete(UserPlace[] items, int totalResult) {
					// -1 is passed in place of totalResult.
					OnPageLoaded(items, -1);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void setUserPlacesListener(UserPlacesListener userPlacesListener) {
		this.userPlacesListener = userPlacesListener;
	}

	UserPlacesListener userPlacesListener;

	/**
	 * Adds the add-place action to the base item listener; it is package-private, so only this
	 * package can implement it.
	 */
	interface UserPlacesListener extends Listener<UserPlace>{
		void onAddNewPlace();
	}
}
