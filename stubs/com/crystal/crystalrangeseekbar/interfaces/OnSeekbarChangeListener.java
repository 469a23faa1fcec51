// Stand-in for crystalrangeseekbar's OnSeekbarChangeListener: told the value a touch moved the bar to.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
