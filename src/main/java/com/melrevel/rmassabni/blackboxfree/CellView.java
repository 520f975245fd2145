/*
 * Draws one grid cell as an ImageView and keeps the bound Cell's drawableIds and solidColorId
 * matching what it shows, so drawLayers can rebuild the same picture when the adapter rebinds the
 * view. Most mark and set methods replace the image with a single icon and reset the id list to
 * that icon; unmarkAtom drops only the atom id, and addDrawableLayer stacks one more drawable on
 * top.
 */
package com.melrevel.rmassabni.blackboxfree;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CellView extends ImageView {
    Context mContext;
    Cell cell;

    public CellView(Context c) {
        super(c);
        mContext = c;
        // Placeholder until CellAdapter.getView binds the real cell.
        cell = new Cell();
    }

    public void markAtom() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_atom));
        cell.drawableIds.clear();
        cell.drawableIds.add(R.drawable.ic_atom);
    }

    public void unmarkAtom() {
        setImageDrawable(new ColorDrawable(getResources().getColor(R.color.cell_bg)));
        // Only the atom id is removed, so any other stored layers come back on the next drawLayers
        // even though the view now shows just the background color.
        cell.drawableIds.remove(Integer.valueOf(R.drawable.ic_atom));
        cell.solidColorId = R.color.cell_bg;
    }

    public void markMissedAtom() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_atom_missing));
        cell.drawableIds.clear();
        cell.drawableIds.add(R.drawable.ic_atom_missing);
    }

    public void markWrongAtom() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_atom_wrong));
        cell.drawableIds.clear();
        cell.drawableIds.add(R.drawable.ic_atom_wrong);
    }

    public void setHitImage() {
        setImageResource(R.drawable.ic_h);
        cell.drawableIds.clear();
        cell.drawableIds.add(R.drawable.ic_h);
        cell.hit = true;
    }

    public void setReflectionImage() {
        setImageResource(R.drawable.ic_r);
        cell.drawableIds.clear();
        cell.drawableIds.add(R.drawable.ic_r);
        cell.reflection = true;
    }

    public void setNumberImage(int num) {
        try {
            // Looks up ic_ plus num in R.drawable by reflection, so 4 gives ic_4; if no such field
            // exists the exception is printed and neither the view nor the cell changes.
            Field intField = R.drawable.class.getField("ic_" + num);     // load explicitly drawable depending on value of number
            Drawable[] d = new Drawable[2];
            d[0] = new ColorDrawable(getResources().getColor(R.color.cell_bg));
            int drawableId = intField.getInt(new R.drawable());
            d[1] = getResources().getDrawable(drawableId);

            setImageDrawable(new LayerDrawable(d));

            cell.solidColorId = R.color.cell_bg;
            cell.drawableIds.clear();
            cell.drawableIds.add(drawableId);

            cell.number = num;

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public void addDrawableLayer(int id) {
        Drawable[] layers = new Drawable[2];
        // The current image becomes the bottom layer, so repeated calls nest LayerDrawables, while
        // the id list stays flat for drawLayers.
        layers[0] = getDrawable();
        layers[1] = mContext.getResources().getDrawable(id);
        setImageDrawable(new LayerDrawable(layers));
        cell.drawableIds.add(id);
    }

    public void drawLayers() {
        ArrayList<Integer> drawableIds = cell.drawableIds;
        Drawable[] layers = new Drawable[drawableIds.size() + 1];
        int ctr = 0;
        // Layer 0 is the solid color, with each stored id above it in the order it was added.
        layers[ctr] = new ColorDrawable(mContext.getResources().getColor(cell.solidColorId));
        for(Integer drawableId: drawableIds) {
            layers[++ctr] = mContext.getResources().getDrawable(drawableId);
        }
        setImageDrawable(new LayerDrawable(layers));
    }

}
