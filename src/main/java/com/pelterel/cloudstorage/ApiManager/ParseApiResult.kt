/*
 * Turns JSON response text into lists of model objects. Each function reads the top-level "result"
 * array and builds one model per element, in array order, reading every field with getString.
 * Malformed text, a missing key or a missing "result" array makes org.json throw JSONException,
 * which reaches the caller instead of a partial list.
 */
package com.pelterel.cloudstorage.ApiManager

import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption

import org.json.JSONObject

object ParseApiResult {
    fun getCatFolderList(result: String): ArrayList<CatFolderListData> {

        val res = JSONObject(result)
        val jsonArray = res.getJSONArray("result")
        val array = ArrayList<CatFolderListData>()
        // An empty result array gives the range 0..-1, so the loop runs zero times and an empty
        // list is returned.
        for (i in 0..jsonArray.length() - 1) {
            // The JSON key usedSpacePct fills the usedSpacePercentage field.
            val model = CatFolderListData(
                jsonArray.getJSONObject(i).getString("categoryName"),
                jsonArray.getJSONObject(i).getString("categoryId"),
                jsonArray.getJSONObject(i).getString("usedSpace"),
                jsonArray.getJSONObject(i).getString("usedSpacePct"),
                jsonArray.getJSONObject(i).getString("noOfFile")
            )
            array.add(model)
        }
        return array
    }

    fun fileList(result: String): ArrayList<FileItem> {
        val res = JSONObject(result)
        val jsonArray = res.getJSONArray("result")
        val array = ArrayList<FileItem>()
        for (i in 0..jsonArray.length() - 1) {
            // The loop index is passed as the first argument, so the third element gets 2.
            // isFavorite becomes true only for the exact string "Y"; "N", "y" or anything else
            // gives false.
            val model = FileItem(
                i,
                jsonArray.getJSONObject(i).getString("categoryId"),
                jsonArray.getJSONObject(i).getString("categoryName"),
                jsonArray.getJSONObject(i).getString("fileId"),
                jsonArray.getJSONObject(i).getString("filename"),
                jsonArray.getJSONObject(i).getString("filesize"),
                jsonArray.getJSONObject(i).getString("uploadDateTime"),
                jsonArray.getJSONObject(i).getString("thumbnail"),
                jsonArray.getJSONObject(i).getString("isFavorite") == "Y",
            )
            array.add(model)
        }
        return array
    }

    fun getPlanOption(result: String): ArrayList<PlanOption> {

        val res = JSONObject(result)
        val jsonArray = res.getJSONArray("result")
        val array = ArrayList<PlanOption>()
        for (i in 0..jsonArray.length() - 1) {
            // Only planName, planCode and price are read; any other keys in each element are
            // ignored.
            val model = PlanOption(
                jsonArray.getJSONObject(i).getString("planName"),
                jsonArray.getJSONObject(i).getString("planCode"),
                jsonArray.getJSONObject(i).getString("price"),

                )
            array.add(model)
        }
        return array

    }


}
