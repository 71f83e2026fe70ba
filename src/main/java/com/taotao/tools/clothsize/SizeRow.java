/*
 * Holds one size-chart row: the CN label followed by its US, EU and UK equivalents, all kept as
 * display strings.
 */
package com.taotao.tools.clothsize;

final class SizeRow {

    final String cn;
    final String us;
    final String eu;
    final String uk;

    SizeRow(String cn, String us, String eu, String uk) {
        this.cn = cn;
        this.us = us;
        this.eu = eu;
        this.uk = uk;
    }
}
