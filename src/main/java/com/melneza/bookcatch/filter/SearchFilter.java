/*
 * Removes search results whose book name or author matches a list of regular-expression rules.
 * Rules come either as a ready list or from a JSON array of objects with name and author keys.
 * doFilter then walks the results with an iterator and drops each one that any rule matches. A
 * rule matches only when every pattern it sets matches the whole text, and a rule with neither
 * pattern set never matches.
 */
package com.melneza.bookcatch.filter;

import com.melneza.bookcatch.easou.vo.EasouSearchResult;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 搜索结果过滤器 */
public class SearchFilter {
    private List<SearchFilterItem> filters;
    /**
     * Fixed probe text: a pattern that also matches it counts as matching anything and is ignored.
     */
    private final String UUID = "6e3fea48726147cbb948c15cb51b957b";

    public SearchFilter(List<SearchFilterItem> filters) {
        this.filters = filters;
    }

    public SearchFilter(String jsonFilters) {
        loadFromJson(jsonFilters);
    }

    private boolean loadFromJson(String jsonFilters) {
        if (Strings.isNullOrEmpty(jsonFilters))
            return false;

        try {
            JSONArray array = JsonUtils.toArrayObj(jsonFilters);
            if (array != null && array.length() > 0) {
                // A null or empty array leaves filters null, so doFilter then removes nothing.
                filters = Lists.newArrayList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = JsonUtils.getJSONObject(array, i);
                    if (json != null) {
                        filters.add(new SearchFilterItem(JsonUtils.getString(json, "name"), JsonUtils.getString(json,
                                "author")));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("搜索过滤器初始化失败!");
            return false;
        }
    }

    public void doFilter(List<SearchResult> results) {
        // With no results or no rules the list is left untouched; otherwise the list must support
        // Iterator.remove.
        if (Lists.isNullOrEmpty(results) || Lists.isNullOrEmpty(this.filters)) {
            return;
        }

        Iterator<SearchResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            SearchResult sresult = iterator.next();
            for (SearchFilterItem item : filters) {
                if (match(sresult, item)) {// 匹配 则要删除这条记录
                    iterator.remove();
                    break;// 不要多余迭代判断了
                }
            }
        }
    }

    private boolean match(SearchResult sresult, SearchFilterItem item) {
        // Starts true and is ANDed with each pattern given, so a rule with both name and author
        // set needs both to match.
        boolean result = true;
        String name = item.getName();
        if (!Strings.isNullOrEmpty(name))
            result &= doTextMatch(name, sresult.getBookName());

        String author = item.getAuthor();
        if (!Strings.isNullOrEmpty(author))
            result &= doTextMatch(author, sresult.getAuthor());

        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(author)) {
            return false;// name和author都为空 默认不匹配
        }

        return result;
    }

    private boolean doTextMatch(String reg, String text) {
        if (Strings.isNullOrEmpty(text)) {
            return false;
        }
        // Pattern.matches needs the whole text to match, not a substring, and a bad pattern throws
        // PatternSyntaxException from here. For example, ".*" also matches UUID, so it returns
        // false for every text.
        return Pattern.matches(reg, text) && !Pattern.matches(reg, UUID);
    }

    /**
     * Traced: item1's ".*" name is rejected, so desc2 stays; item2 removes desc3 by author and
     * item3 removes desc1, so the sizes printed are 3 then 1.
     */
    public static void main(String[] args) {
        SearchFilterItem item1 = new SearchFilterItem(".*", "牛牛");
        SearchFilterItem item2 = new SearchFilterItem(null, "哈哈");
        SearchFilterItem item3 = new SearchFilterItem("但是.*", null);
        ArrayList<SearchFilterItem> filters = Lists.newArrayList(item1, item2,item3);
        SearchFilter filter = new SearchFilter(filters);

        SearchResult desc1 = new EasouSearchResult();
        desc1.setBookName("但是反倒是");

        SearchResult desc2 = new EasouSearchResult();
        desc2.setBookName("我");
        desc2.setAuthor("牛牛");

        SearchResult desc3 = new EasouSearchResult();
        desc3.setBookName("高峰会突然");
        desc3.setAuthor("哈哈");

        ArrayList<SearchResult> descList = Lists.newArrayList(desc1,desc2,desc3);
        System.out.println(descList.size()+":"+descList.toString());
        filter.doFilter(descList);
        System.out.println(descList.size()+":"+descList);
    }
}
