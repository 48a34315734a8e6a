/*
 * Shows the fragment_nothing layout only; loadData binds no views and sets no listeners.
 */
package com.mibelix.xideguo.fragment

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseFragment

class NothingFragment : BaseFragment() {

    override fun getLayout(): Int {
        return R.layout.fragment_nothing
    }

    override fun loadData() {

    }

}
