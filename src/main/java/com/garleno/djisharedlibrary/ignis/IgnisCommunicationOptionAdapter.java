/*
 * Binds a list of connection options to RecyclerView rows, filling three text views from each
 * option and routing a tap on the row to that option's onClick. The list is stored by reference,
 * so whoever mutates it must call the matching notify method for the rows to update.
 */
package com.garleno.djisharedlibrary.ignis;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleno.djisharedlibrary.R;

import java.util.ArrayList;

class IgnisCommunicationOptionAdapter extends RecyclerView.Adapter<IgnisCommunicationOptionAdapter.IgnisCommunicationOptionViewHolder> {
    private ArrayList<IgnisCommunicationOption> ignisCommunicationOptions;

    IgnisCommunicationOptionAdapter(ArrayList<IgnisCommunicationOption> ignisCommunicationOptions) {
        this.ignisCommunicationOptions = ignisCommunicationOptions;
    }

    @NonNull
    @Override
    public IgnisCommunicationOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       // attachToRoot is false because RecyclerView adds the row view to the parent itself.
       View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ignis_communication_option_row, parent, false);
       return new IgnisCommunicationOptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull IgnisCommunicationOptionViewHolder holder, int position) {
        final IgnisCommunicationOption ignisCommunicationOption = ignisCommunicationOptions.get(position);
        holder.title.setText(ignisCommunicationOption.getTitle());

        holder.left_description.setText(ignisCommunicationOption.getLeftDescription());
        holder.right_description.setText(ignisCommunicationOption.getRightDescription());

        // A new listener is made on each bind and captures the option that sits at this position
        // at bind time. If the list entry is later replaced, the row must be rebound (for example
        // by notifyItemChanged) before taps reach the new option.
        holder.mainView.setOnClickListener(new View.OnClickListener() {
            IgnisCommunicationOption communicationOption = null;

            @Override
            public void onClick(View v) {
                communicationOption.onClick();
            }

            // An anonymous class cannot declare a constructor, so this method stores the option
            // and returns the listener so it can be created and passed in one expression.
            public View.OnClickListener initialize(IgnisCommunicationOption communicationOption) {
                this.communicationOption = communicationOption;
                return this;
            }
        }.initialize(ignisCommunicationOption));
    }

    @Override
    public int getItemCount() {
        return ignisCommunicationOptions.size();
    }

    /**
     * Looks the views up once per holder so binding does not search the view tree again; mainView
     * is the whole row, which makes the entire row clickable.
     */
    class IgnisCommunicationOptionViewHolder extends RecyclerView.ViewHolder{
        public TextView title, left_description, right_description;
        public View mainView;

        IgnisCommunicationOptionViewHolder(View view) {
            super(view);
            mainView = view;
            title = (TextView) view.findViewById(R.id.title);
            left_description = (TextView) view.findViewById(R.id.left_description);
            right_description = (TextView) view.findViewById(R.id.right_description);
        }
    }
}
