/*
 * Shows a fixed set of five FAQ questions as an expandable list, each expanding to one answer.
 * onCreateView inflates the layout and fills the questions and answers with populateData. Only
 * then does it create the FaqListAdapter, which is constructed from both collections. The answers
 * map is keyed by the question text, so each answer is reached through the same string that is
 * shown as its group.
 */
package com.dalbera.booklibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.adapters.FaqListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentFaq extends Fragment {

    private ExpandableListAdapter adapter;
    private ExpandableListView listView;
    /**
     * Group titles in display order.
     */
    private List<String> questions;
    /**
     * Child rows per group, keyed by the exact question string from questions.
     */
    private HashMap<String, List<String>> answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        listView = view.findViewById(R.id.lvExp);
        populateData();
        adapter = new FaqListAdapter(requireActivity(), questions, answers);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Rebuilds both collections from string resources on every call; getString needs the fragment
     * to be attached, which holds while onCreateView runs.
     */
    private void populateData() {


        questions = new ArrayList<>();
        answers = new HashMap<>();

        questions.add(getString(R.string.question_limit));
        questions.add(getString(R.string.question_cover));
        questions.add(getString(R.string.question_edit_genre));
        questions.add(getString(R.string.question_cant_find_books));
        questions.add(getString(R.string.question_cant_read_books));



        List<String> answer1 = new ArrayList<>();
        answer1.add(getString(R.string.answer_limit));

        List<String> answer2 = new ArrayList<>();
        answer2.add(getString(R.string.answer_cover));

        List<String> answer3 = new ArrayList<>();
        answer3.add(getString(R.string.answer_edit_genre));

        List<String> answer4 = new ArrayList<>();
        answer4.add(getString(R.string.answer_cant_find_books));

        List<String> answer5 = new ArrayList<>();
        answer5.add(getString(R.string.answer_cant_read_books));


        // Keys are taken from questions by index, so questions.get(i) pairs with answer i+1; if
        // two question strings were equal, the later put would replace the earlier answer.
        answers.put(questions.get(0), answer1);
        answers.put(questions.get(1), answer2);
        answers.put(questions.get(2), answer3);
        answers.put(questions.get(3), answer4);
        answers.put(questions.get(4), answer5);


    }

}
