/*
 * Binds NewsHistoryEntryModel entries to list rows, each showing a thumbnail, a sentence
 * describing an action, and a short relative age. The sentence depends on actionType, subjectType,
 * whether contentTitle is present, and useFirstPerson. In first person, tapping the whole sentence
 * opens the content. Otherwise the actor's name is shown as a gold link to their profile. Tapping
 * the thumbnail opens SingleContentDetailsActivity for the entry's contentId in every case.
 * getCount and getView both read dataList, the list given to the constructor.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Years;

public class NewsHistoryAdapter extends ArrayAdapter<NewsHistoryEntryModel> {

    /**
     * Used to inflate rows, read integer and color resources, and start each activity a row links
     * to.
     */
    private Context activityContext;
    /**
     * Set up in the constructor as a non-cancelable indeterminate spinner; dismissProgressDialog
     * closes it only while it is showing.
     */
    private ProgressDialog progressDialog;
    public Resources res;
    LayoutInflater inflater;
    private ArrayList<NewsHistoryEntryModel> dataList;
    /**
     * Fixed for the adapter's lifetime: true writes "You ..." and makes the whole text open the
     * content, while false puts actorName first as a profile link.
     */
    private boolean useFirstPerson;

    /**
     * The only key this adapter puts in intents; it carries contentId to
     * SingleContentDetailsActivity or actorName to UserProfileActivity.
     */
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public final static String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public final static String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
    public final static String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";
    public final static String EXTRA_MESSAGE6 = "EXTRA_MESSAGE6";
    public final static String EXTRA_MESSAGE7 = "EXTRA_MESSAGE7";

    public NewsHistoryAdapter(Context context, ArrayList<NewsHistoryEntryModel> objects, boolean useFirstPerson) {
        // List rows are built by getView from newshistoryentry, not from the layout passed here.
        super(context, R.layout.sort_spinner_row, objects);

        this.activityContext = context;
        this.dataList = objects;

        progressDialog = new ProgressDialog(activityContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        this.useFirstPerson = useFirstPerson;
    }

    /**
     * Each call inflates a fresh newshistoryentry row and binds the entry at position to it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) activityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.newshistoryentry, parent,
                false);

        // Declared final so the click listeners and spans below can capture this entry.
        final NewsHistoryEntryModel newsHistoryEntryModel = dataList.get(position);

        //load the image
        ImageView newsEntryImageView = (ImageView)row.findViewById(R.id.newsEntryThumbnail);
        // Picasso loads the thumbnail asynchronously and sets it on the view when it arrives.
        Picasso.get().load(newsHistoryEntryModel.thumbnailUrl).into(newsEntryImageView);
        newsEntryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, SingleContentDetailsActivity.class);
                intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.contentId);
                activityContext.startActivity(intent);
            }
        });

        //populate the action
        TextView newsEntryActionTextView = (TextView)row.findViewById(R.id.newsEntryAction);
        // Stays empty when actionType matches none of the five resource values, which leaves a
        // double space in the sentence, e.g. "You  Cats".
        String actionText = "";
        if(newsHistoryEntryModel.actionType == activityContext.getResources().getInteger(R.integer.actionTypeUploaded))
            actionText = "uploaded";
        else if(newsHistoryEntryModel.actionType == activityContext.getResources().getInteger(R.integer.actionTypeCommented))
            actionText = "commented on";
        else if(newsHistoryEntryModel.actionType == activityContext.getResources().getInteger(R.integer.actionTypeFriended))
            actionText = "friended";
        else if(newsHistoryEntryModel.actionType == activityContext.getResources().getInteger(R.integer.actionTypeLiked))
            actionText = "upvoted";
        else if(newsHistoryEntryModel.actionType == activityContext.getResources().getInteger(R.integer.actionTypeDisliked))
            actionText = "downvoted";

        // A null or empty contentTitle makes the sentence name contentId instead, e.g. "You
        // commented on ID 42".
        if(newsHistoryEntryModel.contentTitle != null && !newsHistoryEntryModel.contentTitle.isEmpty()) {

            // Comment subjects add "a comment on", image and content subjects share one wording,
            // and any other subjectType leaves the text as it was inflated.
            if(newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeComment)) {
                if (useFirstPerson) {
                    newsEntryActionTextView.setText(String.format("You %s a comment on %s", actionText, newsHistoryEntryModel.contentTitle));
                }
                else {
                    // actorName comes first so that a span from 0 to its length covers exactly the
                    // name; a five-character name spans characters 0 to 5.
                    String stringToDisplay = String.format("%s %s a comment on %s", newsHistoryEntryModel.actorName, actionText, newsHistoryEntryModel.contentTitle);
                    SpannableString spannableString = new SpannableString(stringToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(activityContext, UserProfileActivity.class);
                            intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.actorName);
                            activityContext.startActivity(intent);
                        }

                        // Removes the default link underline and paints the name gold.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(ContextCompat.getColor(activityContext, R.color.gold_color));
                        }
                    };
                    // actorName must be non-null here, because its length sets the span's end.
                    spannableString.setSpan(clickableSpan, 0, newsHistoryEntryModel.actorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    newsEntryActionTextView.setText(spannableString);
                    // LinkMovementMethod is what makes a tap on the span reach its onClick.
                    newsEntryActionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else if(newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeImage) || newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeContent)) {
                if(useFirstPerson) {
                    newsEntryActionTextView.setText(String.format("You %s %s", actionText, newsHistoryEntryModel.contentTitle));
                }
                else {
                    String stringToDisplay = String.format("%s %s %s", newsHistoryEntryModel.actorName, actionText, newsHistoryEntryModel.contentTitle);
                    SpannableString spannableString = new SpannableString(stringToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(activityContext, UserProfileActivity.class);
                            intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.actorName);
                            activityContext.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(ContextCompat.getColor(activityContext, R.color.gold_color));
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, newsHistoryEntryModel.actorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    newsEntryActionTextView.setText(spannableString);
                    newsEntryActionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
        else{
            if(newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeComment)) {
                if (useFirstPerson) {
                    newsEntryActionTextView.setText(String.format("You %s a comment on ID %s", actionText, newsHistoryEntryModel.contentId));
                } else {
                    String stringToDisplay = String.format("%s %s a comment on ID %s", newsHistoryEntryModel.actorName, actionText, newsHistoryEntryModel.contentId);
                    SpannableString spannableString = new SpannableString(stringToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(activityContext, UserProfileActivity.class);
                            intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.actorName);
                            activityContext.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(ContextCompat.getColor(activityContext, R.color.gold_color));
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, newsHistoryEntryModel.actorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    newsEntryActionTextView.setText(spannableString);
                    newsEntryActionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else if(newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeImage) || newsHistoryEntryModel.subjectType == activityContext.getResources().getInteger(R.integer.subjectTypeContent)) {
                if(useFirstPerson) {
                    newsEntryActionTextView.setText(String.format("You %s ID %s", actionText, newsHistoryEntryModel.contentId));
                }
                else {
                    String stringToDisplay = String.format("%s %s ID %s", newsHistoryEntryModel.actorName, actionText, newsHistoryEntryModel.contentId);
                    SpannableString spannableString = new SpannableString(stringToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(activityContext, UserProfileActivity.class);
                            intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.actorName);
                            activityContext.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(ContextCompat.getColor(activityContext, R.color.gold_color));
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, newsHistoryEntryModel.actorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    newsEntryActionTextView.setText(spannableString);
                    newsEntryActionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        // Only in first person does the whole text open the content; in the other mode, taps reach
        // only the name link.
        if(useFirstPerson) {
            newsEntryActionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityContext, SingleContentDetailsActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, newsHistoryEntryModel.contentId);
                    activityContext.startActivity(intent);
                }
            });
        }

        //populate the timestamp
        TextView newsEntryTimestampTextView = (TextView)row.findViewById(R.id.lastActionTimestamp);
        // Both times are local date-times in the device's default zone, so they are compared
        // without zone offsets.
        LocalDateTime currentTime = LocalDateTime.now(DateTimeZone.getDefault());
        LocalDateTime newsEntryTimestamp = LocalDateTime.fromDateFields(newsHistoryEntryModel.timeStamp);
        Period periodDifference = Period.fieldDifference(newsEntryTimestamp, currentTime);

        // The checks run from the largest unit down, and the first unit with at least one whole
        // step wins. 26 hours ago gives 0 years, 0 months, 1 day, so "1d". 90 seconds gives
        // "1min". Anything under a minute, including a future timestamp, gives "<1min".
        if (Years.yearsBetween(newsEntryTimestamp, currentTime).getYears() >= 1) {
            newsEntryTimestampTextView.setText(String.format("%dyr", Years.yearsBetween(newsEntryTimestamp, currentTime).getYears()));
        }
        else if (Months.monthsBetween(newsEntryTimestamp, currentTime).getMonths() >= 1) {
            newsEntryTimestampTextView.setText(String.format("%dmo", Months.monthsBetween(newsEntryTimestamp, currentTime).getMonths()));
        }
        else if (Days.daysBetween(newsEntryTimestamp, currentTime).getDays() >= 1) {
            newsEntryTimestampTextView.setText(String.format("%dd", Days.daysBetween(newsEntryTimestamp, currentTime).getDays()));
        }
        else if (Hours.hoursBetween(newsEntryTimestamp, currentTime).getHours() >= 1) {
            newsEntryTimestampTextView.setText(String.format("%dhr", Hours.hoursBetween(newsEntryTimestamp, currentTime).getHours()));
        }
        else if (Minutes.minutesBetween(newsEntryTimestamp, currentTime).getMinutes() >= 1) {
            newsEntryTimestampTextView.setText(String.format("%dmin", Minutes.minutesBetween(newsEntryTimestamp, currentTime).getMinutes()));
        }
        else{
            newsEntryTimestampTextView.setText(String.format("<1min"));
        }

        return row;
    }

    @Override
    public int getCount() {
        // Counts dataList directly, so the row count follows that list.
        return dataList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so an entry's ID changes when entries before it are added
        // or removed.
        return position;
    }

    /**
     * Does nothing if the dialog is absent or not showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
