/*
 * Holds one department entry of a user: company, employee and department identifiers, display
 * names, extra domain text and authentication flags. parseJson lets Gson decode the JSON into a
 * temporary NADepartment and copies each field into this instance, so an existing object is filled
 * in place.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

class NADepartment : NAObject() {
    var cmpId: String = ""
    var empId: String = ""
    var deptName: String = ""
    var deptId: String = ""
    var additionText: String = ""
    var additionalDomain: String = ""
    var fidoAuthYN: Boolean = false
    var fidoUserAuthYN: Boolean = false
    var bioCertRegRequiredYN: Boolean = false
    var meCertRequiredYN: Boolean = false
    var psnEmailCertUseYN: Boolean = false
    var cmpName: String = ""
    var userId: String = ""
    var empName: String = ""
    var additionlDomain: String = ""
    var additionValue: String = ""
    /**
     * These two stay Strings, unlike the Boolean flags above.
     */
    var bassDeptYn: String = ""
    var bassAfftlsYn: String = ""

    override fun parseJson(jsonObject: JSONObject) {
        // Gson matches JSON keys to property names exactly; absent keys keep the temporary
        // object's defaults, "" or false.
        val data = Gson().fromJson<NADepartment>(jsonObject.toString(), NADepartment::class.java)

        cmpId = data.cmpId
        empId = data.empId
        deptName = data.deptName
        deptId = data.deptId

        additionText = data.additionText
        additionalDomain = data.additionalDomain

        fidoAuthYN = data.fidoAuthYN
        fidoUserAuthYN = data.fidoUserAuthYN
        bioCertRegRequiredYN = data.bioCertRegRequiredYN
        meCertRequiredYN = data.meCertRequiredYN
        psnEmailCertUseYN = data.psnEmailCertUseYN

        cmpName = data.cmpName
        userId = data.userId
        empName = data.empName
        additionlDomain = data.additionlDomain
        additionValue = data.additionValue
        bassDeptYn = data.bassDeptYn
        bassAfftlsYn = data.bassAfftlsYn
    }

}
