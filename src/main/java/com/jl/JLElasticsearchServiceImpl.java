/*
 * Generic base service for one Elasticsearch entity type: reads and counts go through
 * ElasticsearchOperations against an index derived from the entity's Document annotation, while
 * saves and deletes go through the injected repository. The entity class is not passed in but read
 * from the subclass's declared type arguments, and each read looks up the class and index anew.
 */
package com.jl;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.search.sort.SortBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHitSupport;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.aggregation.AggregatedPage;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

/**
 * Must be subclassed with concrete type arguments, because getEntity reads them from
 * getClass().getGenericSuperclass(); an instance whose direct superclass is not this parameterized
 * type cannot resolve its entity class.
 */
public class JLElasticsearchServiceImpl<M extends ElasticsearchRepository, E> {

    @Autowired
    private ElasticsearchOperations operations;

    @Autowired
    protected M baseMapper;

    public boolean existsById(String id) {
        return baseMapper.existsById(id);
    }

    public E getById(String id) {
        Class<E> entity = getEntity();
        return operations.get(id, entity, getIndex(entity));
    }

    public long count(NativeSearchQuery query) {
        Class<E> entity = getEntity();
        return operations.count(query, entity, getIndex(entity));
    }

    /**
     * Returns the first hit of list, or null when there are none; how many hits are fetched is
     * left to the query's own paging.
     */
    public E get(NativeSearchQuery query) {
        List<E> list = list(query);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public List<E> list(NativeSearchQuery query) {
        // This mutates the caller's query so the search reports an exact total hit count.
        query.setTrackTotalHits(true);
        Class<E> entity = getEntity();
        SearchHits<E> searchHits = operations.search(query, entity, getIndex(entity));
        List<SearchHit<E>> searchHitList = searchHits.getSearchHits();
        List<E> result = new ArrayList<>();
        for (SearchHit<E> searchHit : searchHitList) {
            result.add(searchHit.getContent());
        }
        return result;
    }

    /**
     * Builds a fresh query from only the caller's query clause and sorts, so other settings on the
     * passed query are not carried over; page is zero-based, so page 2 with size 10 covers hits 20
     * to 29.
     */
    public Page<E> page(NativeSearchQuery query, int page, int size) {
        Class<E> entity = getEntity();
        NativeSearchQueryBuilder nativeSearchQueryBuilder = new NativeSearchQueryBuilder()
                .withQuery(query.getQuery())
                .withPageable(PageRequest.of(page, size));
        List<SortBuilder> elasticsearchSorts = query.getElasticsearchSorts();
        for (SortBuilder elasticsearchSort : elasticsearchSorts) {
            nativeSearchQueryBuilder.withSort(elasticsearchSort);
        }
        NativeSearchQuery nativeSearchQuery = nativeSearchQueryBuilder.build();
        nativeSearchQuery.setTrackTotalHits(true);
        SearchHits<E> searchHits = operations.search(nativeSearchQuery, entity, getIndex(entity));
        // SearchHitSupport.page attaches the total and pageable, and unwrapSearchHits replaces
        // each hit by its content, which the cast relies on.
        AggregatedPage<SearchHit<E>> aggregatedPage = SearchHitSupport.page(searchHits, nativeSearchQuery.getPageable());
        return (Page<E>) SearchHitSupport.unwrapSearchHits(aggregatedPage);
    }

    public E save(E entity) {
        baseMapper.save(entity);
        return entity;
    }

    public Iterable<E> save(Iterable<E> entitys) {
        baseMapper.saveAll(entitys);
        return entitys;
    }

    public void remove(String id) {
        baseMapper.deleteById(id);
    }

    public void remove(Iterable<String> ids) {
        // Loads the entities for the ids first and deletes those; ids that are not found are
        // skipped.
        baseMapper.deleteAll(baseMapper.findAllById(ids));
    }

    public void remove() {
        baseMapper.deleteAll();
    }

    // The entity type is the second type argument declared by the subclass.
    @SuppressWarnings("unchecked")
    private Class<E> getEntity() {
        return (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }

    @SuppressWarnings("unchecked")
    private IndexCoordinates getIndex(Class<E> entity) {
        // The entity must carry Document, since the result is dereferenced without a null check.
        Document document = (Document) JLReflect.ClassReflect.getAnnotate(entity, Document.class);
        return IndexCoordinates.of(JLStringTools.humpToLine(document.indexName()));
    }

}
