/*
 * Lets the user write a review of an order and attach up to three images. The gallery result in
 * onActivityResult replaces selectList, and the adapter is pointed at the new list. Tapping
 * tvEvaluation checks the text first. With no images it submits at once. Otherwise uploadFile
 * sends each compressed image, collects the returned ids in pictureList, and calls evaluation when
 * all have come back. A successful submit clears the picture cache, posts OrderCancelEvent on
 * EventBus and closes the screen.
 */
package com.mibelix.xideguo.activity

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import com.mibelix.xideguo.R
import com.mibelix.xideguo.adapter.PictureAdapter
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.bean.FileBean
import com.mibelix.xideguo.eventbus.OrderCancelEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.http.PostOkHttpFile
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import java.io.File

class EvaluationActivity : BaseActivity() {

    /**
     * Declared var because each gallery result replaces it with a new list. setList must be called
     * again so the adapter shows it.
     */
    private var selectList = ArrayList<LocalMedia>()
    private var adapter: PictureAdapter? = null
    /**
     * Server ids of the uploaded images, in the order the responses arrive.
     */
    private var pictureList = ArrayList<Int>()

    override fun getLayout(): Int {

        return R.layout.activity_evaluation

    }

    override fun loadData() {

        initView()

    }

    private fun initView() {

        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = "发表评价"

        val rvPicture: RecyclerView = findViewById(R.id.rvPicture)
        rvPicture.layoutManager = GridLayoutManager(this, 3)
        adapter = PictureAdapter(this, 3)
        adapter?.setOnAddPicClickListener(object : PictureAdapter.OnAddPicClickListener {

            override fun onAddPicClick() {

                // The request code must match the branch in onActivityResult. The current
                // selection is passed in so the gallery opens with it pre-checked, and at most 3
                // images can be picked.
                PictureSelector.create(this@EvaluationActivity).openGallery(PictureMimeType.ofImage()).maxSelectNum(3).compress(true).selectionMedia(selectList).forResult(PictureConfig.CHOOSE_REQUEST)

            }

        })
        adapter?.setOnItemClickListener(object : PictureAdapter.OnItemClickListener {

            override fun onItemClick(position: Int) {

                // Preview is only opened when images are selected. The position indexes into
                // selectList.
                if (selectList.size > 0)
                    PictureSelector.create(this@EvaluationActivity).themeStyle(R.style.picture_default_style).openExternalPreview(position, selectList)

            }

        })
        adapter?.setList(selectList)
        rvPicture.adapter = adapter

        findViewById<TextView>(R.id.tvEvaluation).setOnClickListener {

            val etEvaluation = findViewById<EditText>(R.id.etEvaluation)
            // The text is trimmed, so a review of only spaces counts as empty.
            val evaluation = etEvaluation.text.toString().trim()
            if (evaluation.isEmpty()) {
                showToast("评价内容不能为空")
                return@setOnClickListener
            }
            if (selectList.size > 0)
                uploadFile(evaluation)
            else evaluation(evaluation)

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // When there is no result data, the selection is left unchanged.
        if (data == null) return
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // The gallery was opened with the old selection pre-checked, so its result is
                    // the full new selection and replaces the old one.
                    selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    adapter?.setList(selectList)
                    adapter?.notifyDataSetChanged()
                }
            }
        }

    }

    private fun uploadFile(evaluation: String) {

        // One upload request is sent per image. The responses can arrive in any order, so
        // pictureList collects the ids in completion order rather than selection order. A new try
        // starts it afresh.
        pictureList.clear()
        for (item in selectList) {
            val requestMap = HashMap<String, String>()
            requestMap["name"] = "evaluation"
            // The compressed copy is uploaded, since compress(true) was requested. The file name
            // is what follows the last slash, for example "/a/b/c.jpg" gives "c.jpg".
            val compress = item.compressPath
            val fileList = ArrayList<FileBean>()
            val fileName = compress.substring(compress.lastIndexOf("/") + 1, compress.length)
            val file = File(compress)
            fileList.add(FileBean("file", fileName, file))
            PostOkHttpFile(this@EvaluationActivity, fileList, Api.upload, requestMap).post(object : CallbackListener {

                override fun onSuccess(data: String) {

                    val jsonArray = JSONArray(data)
                    // Only the id of the first object in the reply array is kept.
                    val id = jsonArray.getJSONObject(0).getInt("id")
                    pictureList.add(id)
                    // The review is submitted only when every upload of this try has returned an
                    // id. If any upload fails, the count never matches and the review is not sent.
                    if (pictureList.size == selectList.size) evaluation(evaluation)

                }

            })
        }

    }

    private fun evaluation(evaluation: String) {

        val requestMap = HashMap<String, String>()
        requestMap["content"] = evaluation
        // Ids are sent in contentToString form, for example 7 and 9 become "[7, 9]". The field is
        // left out when pictureList is empty.
        if (pictureList.isNotEmpty()) requestMap["photo"] = pictureList.toTypedArray().contentToString()
        // When the screen was started without orderId, the value sent is 0.
        requestMap["orders"] = intent.getIntExtra("orderId", 0).toString()
        PostOkHttp(this, Api.evaluation, requestMap).post(object : CallbackListener {

            override fun onSuccess(data: String) {

                showToast("评价成功")
                // Clears the picture library's cache directory only after the review is accepted.
                // Clearing it earlier could remove compressed files that were still being
                // uploaded.
                PictureFileUtils.deleteCacheDirFile(this@EvaluationActivity)
                EventBus.getDefault().post(OrderCancelEvent())
                finish()

            }

        })

    }

}
