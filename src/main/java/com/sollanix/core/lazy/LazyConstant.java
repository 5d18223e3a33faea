/*
 * Holds the default number of rows LazyAdapter requests per page.
 */
package com.sollanix.core.lazy;

public final class LazyConstant {

	//延迟加载每页条数
	public static final int PAGE_SIZE_LAZY=20;
	
}
