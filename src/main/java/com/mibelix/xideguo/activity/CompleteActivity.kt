/*
 * Completes a profile by picking an avatar and entering a nickname. The picked image is cropped to
 * a square, shown at once and uploaded straight away. A successful upload stores the photo id and
 * full avatar URL for the later save. Saving sends the nickname, plus the photo id only when an
 * upload has finished, then marks the user logged in, stores the profile and opens MainActivity.
 */
package com.mibelix.xideguo.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.bean.FileBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.http.PostOkHttpFile
import com.mibelix.xideguo.util.MyLengthFilter

import java.io.File

import org.json.JSONArray

class CompleteActivity : BaseActivity() {

    /**
     * Tracks only whether the nickname field has any text.
     */
    private var enable = false
    private var photoId = 0
    /**
     * Full avatar URL, set in the same callback as photoId and stored only when photoId is
     * non-zero.
     */
    private var avatar = ""

    override fun getLayout(): Int {
        return R.layout.activity_complete
    }

    override fun loadData() {
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "完善资料"

        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            // The request code must match the check in onActivityResult.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(true)
                .enableCrop(true)
                .withAspectRatio(1, 1)
                .compress(true)
                .freeStyleCropEnabled(false)
                .circleDimmedLayer(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .forResult(PictureConfig.CHOOSE_REQUEST)
        }

        // Assigning the array replaces any filters the layout set with this single MyLengthFilter.
        findViewById<EditText>(R.id.etNickname).filters = arrayOf(MyLengthFilter(16, this))
        findViewById<EditText>(R.id.etNickname).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses the untrimmed length, so all spaces enables the button; the click handler
                // trims and rejects that.
                enable = s.isNotEmpty()
                findViewById<TextView>(R.id.tvEnter).isEnabled = enable
            }

        })

        findViewById<TextView>(R.id.tvEnter).setOnClickListener {
            val nickname = findViewById<EditText>(R.id.etNickname).text.toString().trim()
            if (nickname.isEmpty()) {
                showToast("昵称不能为空")
                return@setOnClickListener
            }
            save(nickname)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker gives no data; returning here leaves the avatar and photoId as they
        // were.
        if (data == null) {
            return
        }
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Single selection mode means the result list holds the chosen image at index 0.
            val media = PictureSelector.obtainMultipleResult(data)[0]
            // With cropping on, cutPath points to the cropped square, shown before the upload
            // finishes.
            val url = media.cutPath
            ImageLoadUtil.display(this, url, findViewById(R.id.ivAvatar), true, 1)
            uploadFile(media)
        }
    }

    private fun uploadFile(localMedia: LocalMedia) {
        val params = HashMap<String, String>()
        params["name"] = "avatar"
        val fileList = ArrayList<FileBean>()
        val url = localMedia.cutPath
        // Takes the name after the last slash: "/a/b/c.jpg" has its last slash at 4, so
        // substring(5, 10) gives "c.jpg"; with no slash, -1 + 1 = 0 keeps the whole path.
        val index = url.lastIndexOf("/") + 1
        val endIndex = url.length
        val fileName = url.substring(index, endIndex)
        val file = File(url)
        fileList.add(FileBean("file", fileName, file))
        // Sends the file under the field "file" with name=avatar.
        PostOkHttpFile(this, fileList, Api.upload, params, true, "正在上传头像...").post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Expects a JSON array whose first object has "id" and "url"; org.json throws if
                // either key is missing.
                val jsonObject = JSONArray(data).getJSONObject(0)
                photoId = jsonObject.getInt("id")
                // The response url is relative and is prefixed with Api.pictureUrl.
                avatar = Api.pictureUrl + jsonObject.getString("url")
            }

        })
    }

    private fun save(nickname: String) {
        val params = HashMap<String, String>()
        // photoId stays 0 until an upload succeeds. Saving earlier sends no "photo" and leaves the
        // stored avatar unchanged.
        if (photoId != 0) {
            params["photo"] = photoId.toString()
        }
        params["nick"] = nickname
        PostOkHttp(this, Api.save, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // The login flag is set only here, after the profile save succeeds.
                SPUtil.setBoolean("isLogin", true)
                SPUtil.setString("nickname", nickname)
                if (photoId != 0) {
                    SPUtil.setString("avatar", avatar)
                }
                startActivity(MainActivity::class.java)
            }

        })
    }
}
