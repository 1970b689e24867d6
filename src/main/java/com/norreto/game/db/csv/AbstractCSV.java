/*
 * Subclasses implement loadConfig to read their tables into memory.
 */
package com.norreto.game.db.csv;

import android.content.Context;

/**
 * CSV定義の基底クラス。各定義はres/rawのCSVを読み込む。
 */
public abstract class AbstractCSV {
	protected abstract void loadConfig(Context ctx);
}
