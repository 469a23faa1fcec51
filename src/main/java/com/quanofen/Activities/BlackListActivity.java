/*
 * Shows the stored black-listed WhatsApp groups with one row per distinct group name and, after a
 * confirm dialog, removes every stored entry of the chosen group. The stored list is read once in
 * onCreate into blackList, and groupNames is built from it and backs the adapter. removeGroup
 * edits both lists and writes blackList back under the same key, so the two stay in step.
 */
package com.quanofen.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Models.BlackListWhatsAppModel;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The WhatsApp groups in the "blackList" preference (filled by GetInfoNotificationListener13);
 * tapping a group offers to remove it.
 */
public class BlackListActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private ArrayList<BlackListWhatsAppModel> blackList = new ArrayList<>();
    private ArrayList<String> groupNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        findViewById(R.id.img_close).setOnClickListener(v -> finish());

        sp = getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        try {
            // The default is an empty list serialized the same way, so a missing key deserializes
            // to an empty list; if deserializing fails, the field keeps its initial empty list.
            blackList = (ArrayList<BlackListWhatsAppModel>) ObjectSerializer.deserialize(sp.getString("blackList",
                    ObjectSerializer.serialize(new ArrayList<BlackListWhatsAppModel>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The listener may store a group more than once; each group is shown once.
        for (BlackListWhatsAppModel model : blackList) {
            if (!groupNames.contains(model.getGroupName())) {
                groupNames.add(model.getGroupName());
            }
        }

        ListView listView = (ListView) findViewById(R.id.lv_black_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groupNames);
        listView.setAdapter(adapter);
        // The position is read again when OK is pressed, so the name removed is the one at that
        // row at the moment of confirming.
        listView.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_group, groupNames.get(position)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> removeGroup(groupNames.get(position)))
                .show());
    }

    private void removeGroup(String groupName) {
        // Walks backwards so that removing index i does not shift the entries still to be checked;
        // a group stored three times loses all three entries.
        for (int i = blackList.size() - 1; i >= 0; i--) {
            if (blackList.get(i).getGroupName().equals(groupName)) {
                blackList.remove(i);
            }
        }
        // groupNames holds each name once, so removing the first match removes the row.
        groupNames.remove(groupName);
        adapter.notifyDataSetChanged();
        try {
            // The whole remaining list replaces the stored value; apply writes it in the
            // background.
            sp.edit().putString("blackList", ObjectSerializer.serialize(blackList)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
