/*
 * Feeds an expandable list in which each group is a question string and its children are the
 * answer strings. Answers are looked up in the children map using the question text as the key.
 * Each row is inflated from its layout only when no recycled view is passed in, and then it is
 * just given new text. Ids are plain positions, and the adapter reports that they are not stable.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalbera.booklibrary.R;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class FaqListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> groups;
    /**
     * Keyed by the exact strings in groups; a question with no entry makes getChild and
     * getChildrenCount throw NullPointerException through requireNonNull.
     */
    private final HashMap<String, List<String>> children;

    public FaqListAdapter(Context context, List<String> groups,
                          HashMap<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        //Item is String
        return Objects.requireNonNull(children.get(groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return Objects.requireNonNull(children.get(groups.get(groupPosition))).size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String question = (String) getGroup(groupPosition);
        // Inflates only when the list has no recycled row to offer; otherwise the existing view
        // just gets its text replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faq_question_group, parent, false);
        }
        TextView questionTextView = convertView.findViewById(R.id.lblListHeader);
        questionTextView.setText(question);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String answer = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faq_answer, parent, false);
        }
        TextView answerTextView = convertView.findViewById(R.id.faq_question1);
        answerTextView.setText(answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every answer row reports itself as selectable.
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, because only the child position is used.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

}
