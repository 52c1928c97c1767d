/*
 * MonthVideo groups Videoto items into one section per month. Each section is titled with the
 * month string and lists its videos newest first. The sections themselves are ordered latest month
 * first.
 */
package cc.pelvavio.lovemaker.bean;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

public class MonthVideo implements Comparable<MonthVideo> {
    public String title;
    public LinkedList<Videoto> list = new LinkedList<>();

    /**
     * Buckets videos by getMonth into priority queues and drains each queue with poll, because
     * iterating a PriorityQueue is not in sorted order. An empty input gives an empty list.
     */
    public static List<MonthVideo> organize(List<Videoto> videos) {
        HashMap<String, PriorityQueue<Videoto>> videoMap = new HashMap<>();
        for (Videoto videoto : videos) {
            String key = videoto.getMonth();
            if (!videoMap.containsKey(key)) {
                videoMap.put(key, new PriorityQueue<Videoto>());
            }
            videoMap.get(key).add(videoto);
        }

        LinkedList<MonthVideo> videoList = new LinkedList<>();
        for (String key : videoMap.keySet()) {
            MonthVideo monthVideo = new MonthVideo();
            monthVideo.title = key;
            PriorityQueue<Videoto> videoQueue = videoMap.get(key);
            while (!videoQueue.isEmpty()) {
                monthVideo.list.add(videoQueue.poll());
            }
            videoList.add(monthVideo);
        }
        // Uses compareTo below. Titles in yyyy-MM form compare as plain strings in calendar order,
        // so the reversed comparison puts later months first.
        Collections.sort(videoList);
        return videoList;
    }

    @Override
    public int compareTo(MonthVideo another) {
        return another.title.compareTo(title);
    }
}
