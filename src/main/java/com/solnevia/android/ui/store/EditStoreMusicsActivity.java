/*
 * Screen for bulk-removing favorite songs. It copies the manager's favorite list into storeMusics
 * and hands that same list object to an EditStoreAdapter, so removing items from storeMusics
 * changes what the adapter shows. The select-all toggle writes straight into the adapter's
 * selection array. The delete button removes ticked songs locally, resets the selection, and sends
 * their ids and music URLs to the server as comma-joined strings, restoring the saved list on
 * failure. The done button just closes the screen.
 */
package com.solnevia.android.ui.store;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;

import java.util.LinkedList;
import java.util.List;

public class EditStoreMusicsActivity extends MiaActivity{
    //声明变量
    private FavoriteManager favoriteManager = FavoriteManager.getInstance();
    private List<ResultBeans.SNewFavlistItem> storeMusics;

    //声明控件变量
    private ListView storeList;
    private EditStoreAdapter editStoreAdapter;
    private ToggleButton editAll;
    private TextView editComplete;
    private ImageView editDelete;

    //===================================================== 继承方法 ================================================//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_store);

        // initViews must run first because configViews attaches listeners to the views it looks
        // up.
        initViews();
        configViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //===================================================== 自定义方法 =============================================//

    private void initViews() {
        storeList = (ListView)findViewById(R.id.edit_store_list);
        editAll = (ToggleButton)findViewById(R.id.edit_all);
        editComplete = (TextView)findViewById(R.id.edit_complete);
        editDelete = (ImageView)findViewById(R.id.edit_delete);
    }

    private void configViews() {
        // The adapter is built on a copy of the manager's favorite list, which the refetch after a
        // delete clears and refills off the UI thread. The delete loop below indexes that same
        // copy by adapter position.
        storeMusics = new LinkedList<>(favoriteManager.getFavoriteList());
        editStoreAdapter = new EditStoreAdapter(this, storeMusics);
        storeList.setAdapter(editStoreAdapter);

        //配置全选按钮的监听事件
        editAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writing into the returned array changes the adapter's own state, and
                // notifyDataSetChanged then redraws every visible box from it.
                int[] chosenItems = editStoreAdapter.getChosenItems();
                for (int i = 0; i < chosenItems.length; i++) {
                    if (isChecked) {
                        chosenItems[i] = EditStoreAdapter.CHOSEN;
                    } else {
                        chosenItems[i] = EditStoreAdapter.NOT_CHOSEN;
                    }
                }
                editStoreAdapter.notifyDataSetChanged();
            }
        });

        //配置编辑完成按钮的监听事件
        editComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //配置删除按钮的监听事件
        editDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteStoreMusics();
            }
        });
    }

    /**
     * 删除已经选择的歌曲
     */
    private void deleteStoreMusics() {
        if (editStoreAdapter.getSelectedCount() <= 0) {
            Toast.makeText(this, "请选择歌曲", Toast.LENGTH_SHORT).show();
        } else {
            // What the list held before, put back if the server keeps the songs.
            final List<ResultBeans.SNewFavlistItem> before = new LinkedList<>(storeMusics);
            StringBuffer sb = new StringBuffer();
            StringBuffer deleteFiles = new StringBuffer();
            int[] chosenItems = editStoreAdapter.getChosenItems();
            // Each removal shifts later items one place left, so removeNum is subtracted to map an
            // original position to the current one. With A,B,C,D and rows 0, 2 and 3 ticked, i=0
            // takes A, i=2 takes index 1 (C), and i=3 takes index 1 again (D), leaving B.
            int removeNum = 0;
            for (int i = 0; i < chosenItems.length; i++) {
                if (chosenItems[i] == EditStoreAdapter.CHOSEN) {
                    deleteFiles.append(storeMusics.get(i - removeNum).music.murl);
                    deleteFiles.append(",");
                    sb.append(storeMusics.get(i - removeNum).sID);
                    sb.append(",");
                    storeMusics.remove(i - removeNum);
                    removeNum++;
                }
            }

            // Each ticked song adds one entry to both buffers, so one trailing comma is stripped
            // from each, turning for example "7,9," into "7,9".
            if (!sb.toString().equals("")) {
                sb.deleteCharAt(sb.length() - 1);
                deleteFiles.deleteCharAt(deleteFiles.length() - 1);
            }
            // Must follow the removals: it resizes the selection array to the shorter list and
            // clears all ticks before the request returns.
            editStoreAdapter.refreshAfterDelete();

            // The local list is already trimmed before this request is sent. A failure puts the
            // songs back and says so.
            RequestApi.deleteFavoriteMusic(sb.toString(), deleteFiles.toString(), new RequestApi.ResponseListener() {
                @Override
                public void onSuccess(String response) {

                }

                @Override
                public void onFailed(int errCode, final String errMsg) {
                    // Restoring is posted to the UI thread so the list and adapter are only
                    // changed there. refreshAfterDelete again resizes the selection array, now
                    // back to the original length, with nothing ticked.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storeMusics.clear();
                            storeMusics.addAll(before);
                            editStoreAdapter.refreshAfterDelete();
                            Toast.makeText(EditStoreMusicsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
}
