/*
 * Spring bean that inherits the generic service operations for Book, backed by BookRepository.
 */
package com.jl;

import org.springframework.stereotype.Service;

@Service
public class BookService extends JLElasticsearchServiceImpl<BookRepository, Book> {
}
