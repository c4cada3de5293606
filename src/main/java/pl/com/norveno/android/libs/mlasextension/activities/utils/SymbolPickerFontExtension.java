/*
 * Adds one FontGlyphPickerFragment tab to the symbol picker's pager for each font group in the
 * map. Each tab gets that group's fonts as the "fontList" argument and a title from
 * SymbolPickerActivity.getGroupNameId.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fragments.FontGlyphPickerFragment;

public class SymbolPickerFontExtension implements SymbolPickerActivity.SymbolPickerExtension {

    @Override
    public void setupAdapter(Context context, SymbolPickerActivity.ViewPagerAdapter mViewPagerAdapter, SymbolPickerActivity.FontGroupMap fontGroupMap) {
        //Add dynamic font groups
        for (String name: fontGroupMap.keySet()){
            Bundle args = new Bundle(1);
            // The group's collection is copied into an ArrayList because putStringArrayList only
            // accepts that type.
            args.putStringArrayList("fontList", new ArrayList<>((Collection) fontGroupMap.get(name)));
            Fragment fragment = new FontGlyphPickerFragment();
            fragment.setArguments(args);
            mViewPagerAdapter.addFragment(fragment, SymbolPickerActivity.getGroupNameId(context, name));
        }
    }

}
