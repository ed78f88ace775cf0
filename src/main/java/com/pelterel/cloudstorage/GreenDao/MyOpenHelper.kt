/*
 * Opens the named greenDAO database and, on a version upgrade, discards every stored row and
 * builds the schema again.
 */
package com.pelterel.cloudstorage.GreenDao

import android.content.Context
import com.pelterel.cloudstorage.GreenDao.Model.DaoMaster
import org.greenrobot.greendao.database.Database

/**
 * The app's DaoMaster.OpenHelper. The schema has one version, so an upgrade rebuilds the tables.
 */
class MyOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        DaoMaster.dropAllTables(db, true)
        // Creating the tables after the drop leaves the upgraded database with empty tables rather
        // than none.
        onCreate(db)
    }
}
