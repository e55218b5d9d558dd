/*
 * Spring Data Elasticsearch repository for Book documents with String ids.
 */
package com.jl;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface BookRepository extends ElasticsearchRepository<Book, String> {
}
