/*
 * Keeps one shared, ordered list of Bicycle objects, together with a selected index and listeners
 * that are told when that index changes. Entries are matched by Bicycle.equals, that is by regiId,
 * so adding a vehicle replaces any entry with the same regiId. The index is a bare position, and
 * add, remove and clearList do not adjust it.
 */
package com.elneto.caojil.citysafedefender.data;

import java.util.ArrayList;
import java.util.List;

public class BicycleList {
    private List<Bicycle> list;
    private static final BicycleList instance = new BicycleList();
    /**
     * -1 means nothing is selected; getSelectedBycle also returns null for any index outside the
     * current list.
     */
    private int selectedBicycleIndex;
    private List<OnSelectedChangeListener> selectedChangeListeners;

    public interface OnSelectedChangeListener {
        void onSelectedChange();
    }

    private BicycleList() {
        list = new ArrayList<>();
        selectedBicycleIndex = -1;
        selectedChangeListeners = new ArrayList<>();
    }

    public static BicycleList getInstance() {
        return instance;
    }

    /**
     * Drops the first entry equal to the new one and appends the new object at the end. With [A,
     * B, C] and B2 sharing B's regiId, the list becomes [A, C, B2], and a selected index of 1 now
     * points at C.
     */
    public void add(Bicycle bicycle) {
        if(list.contains(bicycle)) {
            list.remove(bicycle);
        }
        list.add(bicycle);
    }

    public void add(List<Bicycle> arrayList) {
        if(arrayList != null) {
            for(Bicycle bicycle : arrayList) {
                add(bicycle);
            }
        }
    }

    public void addOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) {
        if(onSelectedChangeListener != null) {
            selectedChangeListeners.add(onSelectedChangeListener);
        }
    }

    /**
     * Sets the index straight to -1 rather than through setSelectedBicycleIndex, so listeners are
     * not called.
     */
    public void clearList() {
        selectedBicycleIndex = -1;
        list.clear();
    }

    /**
     * Returns the internal list itself, so additions made through it bypass the regiId replacement
     * done in add.
     */
    public List<Bicycle> getList() {
        return list;
    }

    public int getSelectedBicycleIndex() {
        return selectedBicycleIndex;
    }

    public Bicycle getSelectedBycle() {
        if(selectedBicycleIndex < 0 || selectedBicycleIndex >= list.size()) return null;
        else return list.get(selectedBicycleIndex);
    }

    public void remove(Bicycle bicycle) {
        list.remove(bicycle);
    }

    public void remove(List<Bicycle> arrayList) {
        if(arrayList != null) {
            for(Bicycle bicycle : arrayList) {
                remove(bicycle);
            }
        }
    }

    public void removeOnSelectedChangeListener(OnSelectedChangeListener listener) {
        if(listener != null) {
            selectedChangeListeners.remove(listener);
        }
    }

    /**
     * Listeners run only when the index actually changes, and after the field is updated, so
     * inside onSelectedChange getSelectedBicycleIndex returns the new value.
     */
    public void setSelectedBicycleIndex(int selectedBicycleIndex) {
        if(this.selectedBicycleIndex != selectedBicycleIndex) {
            this.selectedBicycleIndex = selectedBicycleIndex;
            for(OnSelectedChangeListener listener : selectedChangeListeners) {
                listener.onSelectedChange();
            }
        }
    }
}
