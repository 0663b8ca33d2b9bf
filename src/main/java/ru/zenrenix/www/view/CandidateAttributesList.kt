package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.LinearLayout
import ru.zenrenix.www.Storage.Candidate.Attribute

/**
 * The attributes a candidate may claim, a check box each; the checked ones are [selectedAttrList].
 */
class CandidateAttributesList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * While null, nothing shows as checked and check changes are not recorded.
     */
    var selectedAttrList: ArrayList<Attribute>? = ArrayList()

    init {
        orientation = VERTICAL
    }

    /** Shows [list], checked where the attribute is in [selectedAttrList]. */
    fun setList(list: ArrayList<Attribute>) {
        // Drops the old boxes together with their listeners before the new list is built.
        removeAllViews()
        for (attribute in list) {
            addView(CheckBox(context).apply {
                text = attribute.attrRecord?.name
                isChecked = selectedAttrList?.contains(attribute) == true
                // The listener is set after isChecked, so the initial check does not add the
                // attribute a second time.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedAttrList?.add(attribute) else selectedAttrList?.remove(attribute)
                }
            })
        }
    }

    fun clear() {
        // Empties the same list object, so anyone holding a reference to it also sees it empty.
        selectedAttrList?.clear()
        removeAllViews()
    }
}
