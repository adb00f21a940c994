/*
 * Lets the user view and edit a tag's memory block by block, and queue read, write and clear
 * actions for it. update passes the tag to MemoryListAdapter, which turns the tag's memory into
 * MemoryBlock rows and swaps in any edited blocks held in dirtyBlocks. Typing in a row's hex
 * fields changes that block in place and adds it to dirtyBlocks. Each button click queues an
 * action code, and doPendingAction later runs the matching read, write or clear on the tag. Write
 * and clear first authenticate with passwords from shared preferences. dirtyBlocks survives
 * recreation through the saved instance state and is emptied by a clear and by a write that gets
 * past authentication.
 */
package com.telbevex.as39513.demo.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BaseFragment;
import com.telbevex.as39513.demo.custom.HexInputFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentMemory extends BaseFragment {

    /**
     * Block kinds shown in the list; writeTag writes only the application and measurement kinds
     * back to the tag.
     */
    private static final int MEMORY_BLOCK_TYPE_APPLICATION = 0;
    private static final int MEMORY_BLOCK_TYPE_MEASUREMENT = 1;
    private static final int MEMORY_BLOCK_TYPE_SYSTEM = 2;
    private static final int MEMORY_BLOCK_TYPE_UNKNOWN = -1;

    /**
     * Action codes passed to enqueueAction by the button handlers and matched again in
     * doPendingAction.
     */
    public static final int PENDING_READ = 0;
    public static final int PENDING_WRITE = 1;
    public static final int PENDING_CLEAR = 2;

    @BindView(R.id.text_read_hint) TextView readHint;
    @BindView(R.id.btn_read) Button buttonRead;
    @BindView(R.id.btn_write) Button buttonWrite;
    @BindView(R.id.btn_clear) Button buttonClear;
    @BindView(R.id.rcv_data_area_list) RecyclerView recyclerView;

    /**
     * Created in onCreateView, so update and setTagInfo need the view to exist before they run.
     */
    private MemoryListAdapter blockListAdapter;

    /**
     * Blocks whose bytes the user changed and that are not written yet. Entries are looked up by
     * hashCode, which depends only on type and index.
     */
    private Set<MemoryBlock> dirtyBlocks = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memory, container, false);
        ButterKnife.bind(this, view);

        blockListAdapter = new MemoryListAdapter();
        recyclerView.setAdapter(blockListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        if(savedInstanceState!=null) {
            // The key matches the one written by onSaveInstanceState. It is absent when there were
            // no edits, and blocks is then null.
            Parcelable[] blocks = savedInstanceState.getParcelableArray("dirtyBlocks");
            if(blocks!=null) {
                // getParcelableArray returns Parcelable[], so the elements are copied into a
                // MemoryBlock[] before they are added.
                dirtyBlocks.addAll(Arrays.asList(Arrays.copyOf(blocks, blocks.length, MemoryBlock[].class)));
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored for an empty set, and the null check in onCreateView handles that
        // case.
        if(!dirtyBlocks.isEmpty()) {
            outState.putParcelableArray("dirtyBlocks", dirtyBlocks.toArray(new MemoryBlock[dirtyBlocks.size()]));
        }
    }

    @OnClick(R.id.btn_read)
    public void onRead(){
        mainActivity().enqueueAction(getString(R.string.reading_memory), this, PENDING_READ);
    }

    @OnClick(R.id.btn_write)
    public void onWrite() {
        mainActivity().enqueueAction(getString(R.string.writing_memory), this, PENDING_WRITE);
    }

    @OnClick(R.id.btn_clear)
    public void onClear(){
        // Clearing needs confirmation: only the positive button queues PENDING_CLEAR, and cancel
        // just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clearing_memory)
                .setMessage(R.string.this_operation_clears_the_app_and_measurement_memory)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity().enqueueAction(getString(R.string.clearing_memory), FragmentMemory.this, PENDING_CLEAR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean doPendingAction(NfcVHelper nfcVHelper, AS39513 tag, int action){
        boolean result;
        // Any action code other than the three PENDING_* values reports failure.
        switch (action){
            case PENDING_CLEAR:
                result = clearTag(nfcVHelper, tag);
                break;
            case PENDING_READ:
                result = readTag(nfcVHelper, tag);
                break;
            case PENDING_WRITE:
                result = writeTag(nfcVHelper, tag);
                break;
            default:
                result = false;
        }
        return result;
    }

    private boolean readTag(NfcVHelper nfcVHelper, AS39513 tag){
        // Reads all application and measurement blocks into the tag's local copy. writeTag and
        // clearTag call it first so the copy they change and roll back to is current.
        return tag.appMeasurementMemory.readAll(nfcVHelper, true);
    }

    private boolean writeTag(NfcVHelper nfcVHelper, AS39513 tag){
        // If the read or the authentication fails, nothing is written and dirtyBlocks is kept for
        // a later attempt.
        if(readTag(nfcVHelper, tag) && authenticate(nfcVHelper, tag)){
            for (MemoryBlock block : dirtyBlocks){
                // Blocks of any other type have no case here and are not written.
                switch (block.type){
                    case MEMORY_BLOCK_TYPE_APPLICATION:
                    case MEMORY_BLOCK_TYPE_MEASUREMENT:
                        // The local copy takes the new value before write sends that block. On
                        // failure the read value is put back and all pending edits are discarded.
                        int oldValue = tag.appMeasurementMemory.getBlock(block.index);
                        tag.appMeasurementMemory.setBlock(block.index, block.value);
                        if(!tag.appMeasurementMemory.write(nfcVHelper, block.index)){
                            tag.appMeasurementMemory.setBlock(block.index, oldValue);
                            dirtyBlocks.clear();
                            return false;
                        }
                        break;
                }
            }
            // Reached only when every dirty block was written successfully.
            dirtyBlocks.clear();
            return true;
        } else {
            return false;
        }

    }

    private boolean clearTag(NfcVHelper nfcVHelper, AS39513 tag){
        // Pending edits are dropped up front, even if the read or authentication below fails.
        dirtyBlocks.clear();
        if(readTag(nfcVHelper, tag) && authenticate(nfcVHelper, tag)){
            // System memory is reset to defaults and written first. Its first failed block write
            // ends the clear before any application or measurement block is zeroed.
            tag.systemMemory.setToDefault();
            for (int i = 0; i < tag.systemMemory.numBlocks(); i++){
                if(!tag.systemMemory.write(nfcVHelper, i)){
                    return false;
                }
            }
            for (int i = 0; i < tag.appMeasurementMemory.numBlocks(); i++){
                int oldValue = tag.appMeasurementMemory.getBlock(i);
                // Each block is zeroed in the copy, then written, and restored to its read value
                // if the write fails. Blocks already written stay zero.
                tag.appMeasurementMemory.setBlock(i, 0);
                if(!tag.appMeasurementMemory.write(nfcVHelper, i)){
                    tag.appMeasurementMemory.setBlock(i, oldValue);
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each access level is sent only when its preference is enabled, in the order 2, 3, then 1.
     * The first failure stops the chain. An empty password cannot be sent, so it fails the chain
     * too.
     */
    private boolean authenticate(NfcVHelper nfcVHelper, AS39513 tag){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // Passwords are 32-bit hex values, parsed as long so values above 7FFFFFFF are accepted
            if(preferences.getBoolean(getString(R.string.pref_settings_app_level_access), false)){
                // Example: a stored FFFFFFFF parses to 4294967295, and the int cast yields -1,
                // which has the same 32 bits.
                int password = (int) Long.parseLong(preferences.getString(getString(R.string.pref_settings_app_level_password), ""), 16);
                if(!tag.authenticate(nfcVHelper, Constants.PASSWORD_LEVEL_APPLICATION, password)){
                    return false;
                }
            }
            if(preferences.getBoolean(getString(R.string.pref_settings_meas_level_access), false)){
                int password = (int) Long.parseLong(preferences.getString(getString(R.string.pref_settings_meas_level_password), ""), 16);
                if(!tag.authenticate(nfcVHelper, Constants.PASSWORD_LEVEL_MEASUREMENT, password)){
                    return false;
                }
            }
            if(preferences.getBoolean(getString(R.string.pref_settings_sys_level_access), false)){
                int password = (int) Long.parseLong(preferences.getString(getString(R.string.pref_settings_sys_level_password), ""), 16);
                if(!tag.authenticate(nfcVHelper, Constants.PASSWORD_LEVEL_SYSTEM, password)){
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public void update(AS39513 tag, boolean isNewTag) {
        // A non-null tag always re-enables reading. Writing and clearing need application and
        // measurement data to have been read, and until then the read hint is shown in place of
        // the list.
        if(tag != null) {
            blockListAdapter.setTagInfo(tag);

            boolean memoryRead = tag.appMeasurementMemory.hasData();
            recyclerView.setVisibility(memoryRead?View.VISIBLE:View.INVISIBLE);
            readHint.setVisibility(memoryRead?View.INVISIBLE:View.VISIBLE);

            buttonRead.setEnabled(true);
            buttonWrite.setEnabled(memoryRead);
            buttonClear.setEnabled(memoryRead);
        } else {
            // Without a tag, both the list and the hint are hidden and every button is disabled.
            recyclerView.setVisibility(View.INVISIBLE);
            readHint.setVisibility(View.INVISIBLE);

            buttonRead.setEnabled(false);
            buttonWrite.setEnabled(false);
            buttonClear.setEnabled(false);
        }
    }

    /**
     * One four-byte memory block shown as a list row. It is also the unit kept in dirtyBlocks and
     * parcelled into the instance state.
     */
    private static class MemoryBlock implements Parcelable {

        int type = MEMORY_BLOCK_TYPE_UNKNOWN;
        int index = -1;
        /**
         * The block's four bytes packed into one int, with byte 0 in the lowest eight bits.
         */
        int value = 0;
        /**
         * False for system blocks and for blocks whose security status is nonzero; the row's byte
         * fields are disabled in that case.
         */
        boolean editable = true;

        MemoryBlock(int type, int index, int value, boolean editable) {
            this.type = type;
            this.index = index;
            this.value = value;
            this.editable = editable;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, with editable stored as
         * one byte.
         */
        MemoryBlock(Parcel in){
            type = in.readInt();
            index = in.readInt();
            value = in.readInt();
            editable = in.readByte() == 1;
        }

        byte getByte(int byteIndex){
            // Example: value 0x12345678 with byteIndex 1 shifts to 0x00123456, and the mask keeps
            // 0x56.
            return (byte) ((value>>(byteIndex*8)) & 0xFF);
        }

        void setByte(int byteIndex, byte newValue){
            // newValue is a signed byte and sign-extends when shifted, so data1 must be masked.
            // Example: value 0x12345678 with setByte(1, (byte) 0xAB) gives mask 0xFF00 and data0
            // 0x12340078. data1 is 0xFFFFAB00 & 0xFF00, which is 0xAB00, so the result is
            // 0x1234AB78.
            int mask = (0xff<<(byteIndex*8));
            int data0 = (value & ~mask);
            int data1 = ((newValue<<(byteIndex*8))&mask);
            value = data0 | data1;
        }

        @Override
        public int hashCode() {
            // Packs the type above the index. Example: a measurement block (type 1) at index 5
            // gives 0x105, which is 261; unsaved matches on this value.
            return (type << 8) | index;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(index);
            dest.writeInt(value);
            dest.writeByte((byte) (editable?1:0));
        }

        public static final Creator<MemoryBlock> CREATOR = new Creator<MemoryBlock>() {
            @Override
            public MemoryBlock createFromParcel(Parcel in) {
                return new MemoryBlock(in);
            }

            @Override
            public MemoryBlock[] newArray(int size) {
                return new MemoryBlock[size];
            }
        };
    }

    /**
     * Holds a row for every tag block: application and measurement blocks in index order, then
     * system blocks. Each ViewHolder edits the MemoryBlock it shows in place.
     */
    class MemoryListAdapter extends RecyclerView.Adapter<MemoryListAdapter.ViewHolder>{

        /**
         * Stays empty until setTagInfo succeeds, so no rows appear before a full read.
         */
        private List<MemoryBlock> blockList = Collections.emptyList();
        private InputFilter.AllCaps allCapsFilter = new InputFilter.AllCaps();
        private HexInputFilter hexInputFilter = new HexInputFilter();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_memory_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MemoryBlock block = blockList.get(position);
            holder.setMemoryBlock(block);
        }

        @Override
        public int getItemCount() {
            return blockList.size();
        }

        void setTagInfo(AS39513 tag) {
            // The list is rebuilt only when data, security status and system memory have all been
            // read; otherwise the previous rows stay.
            if (tag != null && tag.appMeasurementMemory.hasData() && tag.appMeasurementMemory.hasSecurityStatus() && tag.systemMemory.hasData()) {
                // Used only as the initial capacity: total bytes divided by the block size.
                int blockCount = (tag.appMeasurementMemory.dataSize() + tag.systemMemory.dataSize()) / Constants.BLOCK_SIZE;
                blockList = new ArrayList<>(blockCount);
                for (int i = 0; i < tag.appMeasurementMemory.numBlocks(); i++){
                    // Blocks below appBlocks are application blocks and the rest are measurement
                    // blocks. A block is editable only when its security status is 0, and a
                    // pending edit replaces the tag's value through unsaved.
                    blockList.add(unsaved(new MemoryBlock(i<tag.appMeasurementMemory.appBlocks()? MEMORY_BLOCK_TYPE_APPLICATION: MEMORY_BLOCK_TYPE_MEASUREMENT, i, tag.appMeasurementMemory.getBlock(i), tag.appMeasurementMemory.getBlockSecurityStatus(i)==0)));
                }
                for (int i = 0; i < tag.systemMemory.numBlocks(); i++){
                    // System blocks are never editable here and are never taken from dirtyBlocks.
                    blockList.add(new MemoryBlock(MEMORY_BLOCK_TYPE_SYSTEM, i, tag.systemMemory.getBlock(i), false));
                }
                // Posting to the main looper makes the refresh run on the UI thread, whichever
                // thread calls setTagInfo.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Edited blocks, restored ones included, stay in the rebuilt list in place of the tag's
         * values until they are written; a dirty block matches by type and index.
         */
        private MemoryBlock unsaved(MemoryBlock block) {
            for (MemoryBlock dirty : dirtyBlocks) {
                if (dirty.hashCode() == block.hashCode()) {
                    return dirty;
                }
            }
            return block;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements TextView.OnEditorActionListener{
            @BindView(R.id.txt_block_number) TextView txt_block_number;
            @BindView(R.id.txt_block_type) TextView txt_block_type;
            @BindView(R.id.et_byte_0) EditText et_byte_0;
            @BindView(R.id.et_byte_1) EditText et_byte_1;
            @BindView(R.id.et_byte_2) EditText et_byte_2;
            @BindView(R.id.et_byte_3) EditText et_byte_3;

            private MemoryBlock memoryBlock;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

                // Upper-casing runs before the hex filter. Each field gets its own ByteChanged
                // tied to its byte position, while the block it edits is swapped in by
                // setMemoryBlock.
                et_byte_0.setFilters(new InputFilter[]{allCapsFilter, hexInputFilter});
                et_byte_0.addTextChangedListener(new ByteChanged(0));
                et_byte_0.setOnEditorActionListener(this);

                et_byte_1.setFilters(new InputFilter[]{allCapsFilter, hexInputFilter});
                et_byte_1.addTextChangedListener(new ByteChanged(1));
                et_byte_1.setOnEditorActionListener(this);

                et_byte_2.setFilters(new InputFilter[]{allCapsFilter, hexInputFilter});
                et_byte_2.addTextChangedListener(new ByteChanged(2));
                et_byte_2.setOnEditorActionListener(this);

                et_byte_3.setFilters(new InputFilter[]{allCapsFilter, hexInputFilter});
                et_byte_3.addTextChangedListener(new ByteChanged(3));
                et_byte_3.setOnEditorActionListener(this);
            }

            /**
             * Called on every bind as rows are recycled, so the listeners attached in the
             * constructor then act on this block.
             */
            void setMemoryBlock(MemoryBlock memoryBlock) {
                this.memoryBlock = memoryBlock;
                if(memoryBlock!=null){
                    txt_block_number.setText(String.format(getString(R.string.format_hex_0x2), memoryBlock.index));
                    switch (memoryBlock.type){
                        case MEMORY_BLOCK_TYPE_APPLICATION:
                            txt_block_type.setText(R.string.app);
                            break;
                        case MEMORY_BLOCK_TYPE_MEASUREMENT:
                            txt_block_type.setText(R.string.measurement);
                            break;
                        case MEMORY_BLOCK_TYPE_SYSTEM:
                            txt_block_type.setText(R.string.system);
                            break;
                    }
                    et_byte_0.setEnabled(memoryBlock.editable);
                    et_byte_1.setEnabled(memoryBlock.editable);
                    et_byte_2.setEnabled(memoryBlock.editable);
                    et_byte_3.setEnabled(memoryBlock.editable);
                    updateUI();
                }
            }

            /**
             * Setting the text fires afterTextChanged, but the parsed bytes equal the block's own,
             * so binding does not mark the block dirty.
             */
            private void updateUI(){
                et_byte_0.setText(String.format(getString(R.string.format_hex_2), memoryBlock.getByte(0)));
                et_byte_1.setText(String.format(getString(R.string.format_hex_2), memoryBlock.getByte(1)));
                et_byte_2.setText(String.format(getString(R.string.format_hex_2), memoryBlock.getByte(2)));
                et_byte_3.setText(String.format(getString(R.string.format_hex_2), memoryBlock.getByte(3)));
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard and clears focus. Returning false leaves
                // the event to the default handling as well.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
                return false;
            }

            private class ByteChanged implements TextWatcher {
                private int byteIndex;
                ByteChanged(int byteIndex){
                    this.byteIndex = byteIndex;
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Each change reparses the whole field. A change that alters the byte is
                    // written into the block, and the block is added to dirtyBlocks so it survives
                    // list rebuilds.
                    byte value = getByte(s.toString());
                    if(memoryBlock.getByte(byteIndex) != value) {
                        memoryBlock.setByte(byteIndex, value);
                        dirtyBlocks.add(memoryBlock);
                    }
                }
                private byte getByte(String s){
                    byte value = 0;
                    try {
                        // Example: A5 parses to 165, and byteValue gives -91, the same bits as
                        // 0xA5. Empty or unparseable text leaves value at 0.
                        value = Integer.valueOf(s, 16).byteValue();
                    } catch (NumberFormatException e) {
                        //Ignore
                    }
                    return value;
                }
            }
        }
    }
}
